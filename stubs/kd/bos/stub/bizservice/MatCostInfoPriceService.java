// Stand-in replacement for another application's service (macc/cad MatCostInfoPriceService), written from
// its caller ImportServiceHelper.getMatCost (and the reader of its answer, ImportInitCostHelper).
// Not part of this project: it answers from the host stand-in's store.
package kd.bos.stub.bizservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getMatCost(params, org, costAccount, dataFrom, appNum): for each parameter map (uniqueID, material,
 * assist, configuredcode, tracknumber, project, lot, date) the standard cost rows of the material's cost
 * information (cad_matcostinfo) under the cost types that the org and cost account use
 * (cal_bd_costtypeorg, bizstatus "1", in force on the date). Answer: uniqueID -> one map per cost row
 * with costtype, element, subelement, standardcost, keycol, keycolid, matcostinfoid. dataFrom, appNum and
 * invorg are not read.
 */
public class MatCostInfoPriceService {

    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org,
            Long costAccount, String dataFrom, String appNum) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            List<Map<String, Object>> rows = new ArrayList<>(8);
            for (Long[] accountAndType : costTypes(org, costAccount, (Date) param.get("date"))) {
                DynamicObject info = findMatCostInfo(accountAndType[1], param);
                if (info != null) {
                    rows.addAll(costRows(info));
                }
            }
            result.put((String) param.get("uniqueID"), rows);
        }
        return result;
    }

    /** {costaccount, costtype} of the org's cost types in use (all its cost accounts when costAccount is null). */
    static List<Long[]> costTypes(Long org, Long costAccount, Date date) {
        QFilter filter = new QFilter("calorg", "=", org).and("bizstatus", "=", "1");
        if (costAccount != null) {
            filter.and("costaccount", "=", costAccount);
        }
        List<Long[]> result = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg",
                "costaccount,costtype,effectdate,invaliddate", filter.toArray())) {
            Date effect = row.getDate("effectdate");
            Date invalid = row.getDate("invaliddate");
            if (date != null && ((effect != null && effect.after(date)) || (invalid != null && !invalid.after(date)))) {
                continue;
            }
            result.add(new Long[]{row.getLong("costaccount"), row.getLong("costtype")});
        }
        return result;
    }

    /**
     * The cost information of the cost type whose material and dimensions (auxpty, configuredcode,
     * tracknumber, project, lot; empty equals empty) are the parameter's and that is in force on its date
     * (effectdate <= date < expdate); of several, the latest in force.
     */
    static DynamicObject findMatCostInfo(Long costType, Map<String, Object> param) {
        Object material = param.get("material");
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("costtype", "=", costType).and("material", "=", material);
        Date date = (Date) param.get("date");
        DynamicObject found = null;
        for (DynamicObject info : BusinessDataServiceHelper.load("cad_matcostinfo",
                "id,costtype,material,auxpty,configuredcode,tracknumber,project,lot,effectdate,expdate,keycol,keycolid,entryentity",
                filter.toArray())) {
            if (!sameId(info, "auxpty", param.get("assist")) || !sameId(info, "configuredcode", param.get("configuredcode"))
                    || !sameId(info, "tracknumber", param.get("tracknumber")) || !sameId(info, "project", param.get("project"))
                    || !text(info.getString("lot")).equals(text(param.get("lot")))) {
                continue;
            }
            Date effect = info.getDate("effectdate");
            Date exp = info.getDate("expdate");
            if (date != null && ((effect != null && effect.after(date)) || (exp != null && !exp.after(date)))) {
                continue;
            }
            if (found == null || (effect != null && (found.getDate("effectdate") == null
                    || effect.after(found.getDate("effectdate"))))) {
                found = info;
            }
        }
        return found;
    }

    /** One map per entry row of the cost information. */
    static List<Map<String, Object>> costRows(DynamicObject info) {
        List<Map<String, Object>> rows = new ArrayList<>(8);
        for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("costtype", info.getLong("costtype"));
            row.put("element", entry.getLong("element"));
            row.put("subelement", entry.getLong("subelement"));
            BigDecimal standardCost = entry.getBigDecimal("standardcost");
            row.put("standardcost", standardCost == null ? BigDecimal.ZERO : standardCost);
            row.put("keycol", info.getString("keycol"));
            row.put("keycolid", info.getLong("keycolid"));
            row.put("matcostinfoid", info.getLong("id"));
            rows.add(row);
        }
        return rows;
    }

    private static boolean sameId(DynamicObject info, String field, Object value) {
        long wanted = value == null ? 0L : Long.parseLong(value.toString());
        return info.getLong(field) == wanted;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
