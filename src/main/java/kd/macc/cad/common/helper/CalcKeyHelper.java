/*
 * Builds a short key for a combination of material dimensions and maps it to a row id in the
 * cad_keycol entity. getKeycolValue reads the dimension values from a DynamicObject, using field
 * names chosen by entity name or table alias. getCalcKeycol joins the non-empty values as
 * "name:value," in a fixed order and hashes the text with SHA-256 into Base64. getCalcKey then
 * looks the hash up in a per-account memory cache, then in the database, and can insert a new row
 * in its own transaction. handleNullCol is separate: it rewrites a DataSet so that null numeric
 * columns read as 0.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.NumericType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

import org.apache.commons.lang3.StringUtils;

public class CalcKeyHelper {
	private static Log logger = LogFactory.getLog(CalcKeyHelper.class);
	public static final String KEY_MATERIAL = "material";
	public static final String KEY_VERSION = "matvers";
	public static final String KEY_AUXPTY = "auxproperty";
	public static final String KEY_PROJECT = "project";
	public static final String KEY_TRACKNUMBER = "tracknumber";
	public static final String KEY_CONFIGUREDCODE = "configuredcode";
	public static final String KEY_LOT = "lot";
	public static final String KEY_PRODUCTNUM = "productnum";

	/**
	 * This order fixes the layout of the text that is hashed, so reordering or adding entries
	 * changes every hash, and keycol values already stored would no longer match the equality
	 * lookups in getCalcKey.
	 */
	private static final String[] ORDER_KEYARRAY = {KEY_MATERIAL, KEY_VERSION, KEY_AUXPTY, KEY_PROJECT, KEY_TRACKNUMBER, KEY_CONFIGUREDCODE, KEY_LOT, KEY_PRODUCTNUM};

	/**
	 * Returned whenever no key can be formed, found or saved: blank key text, id 0 and a blank
	 * third field.
	 */
	public static final Keycol NULL_KEYCOL = new Keycol(" ", 0l, " ");

	/**
	 * Suffix added to extension column names when reading sub-material entry rows; for example, an
	 * extension column "f_a" is read from the field "f_a_s".
	 */
	public static final String EXT_FLAG = "_s";

	/**
	 * Two-level cache from account id to hashed key text to Keycol, shared by all threads. Entries
	 * are added by getCalcKey and are not removed anywhere in this class.
	 */
	public static Map<String, Map<String, Keycol>> accountKeycolLocalCache = Maps.newConcurrentMap();

	// true when the value counts as empty and is left out of the key
	public static boolean isDbDefaultValue(Object value) {
		if (value == null) {
			return true;
		}
		// Uses exact class matches, so subclasses of String or BigDecimal fall through to the
		// toString check below.
		if (value.getClass() == String.class) {
			return StringUtils.isBlank((String) value);
		}
		// compareTo is used rather than toString because a zero with a scale, such as 0.00, prints
		// as "0.00" but still counts as empty here.
		if (value.getClass() == BigDecimal.class) {
			return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
		}
		// Any other type counts as empty only when its text is exactly "0": Long 0L or Integer 0
		// are empty, Long 5L is kept.
		return value.toString().equals("0");
	}

	/**
	 * Returns the hash of the joined non-empty values, or "" when every value is empty, so callers
	 * can tell that no key exists without comparing hashes. For example, material 100, auxproperty
	 * 0, project 7 and extension "f_a" = "X" give "material:100,project:7,f_a:X,", trailing comma
	 * included, which is then hashed.
	 */
	public static String getCalcKeycol(Map<String, Object> values, List<String> extColList) {
		StringBuilder sb = new StringBuilder();
		Object value = null;
		for (String keyCol : ORDER_KEYARRAY) {
			value = values.get(keyCol);
			// the material version never takes part in the key
			if (KEY_VERSION.equals(keyCol)) {
				value = 0L;
			}
			if (!isDbDefaultValue(value)) {
				sb.append(keyCol).append(':').append(value).append(',');
			}
		}
		// Extension columns come after the fixed keys, in list order. getExtColList sorts that
		// list, so equal values always produce the same text.
		for (String extKey : extColList) {
			value = values.get(extKey);
			if (!isDbDefaultValue(value)) {
				sb.append(extKey).append(':').append(value).append(',');
			}
		}
		if (sb.length() == 0) {
			return "";
		}
		return getKeyStr(sb.toString());
	}

	/**
	 * Resolves the key in three steps: the account cache, then a cad_keycol row whose keycol
	 * equals the hash, then, only when isAddNew is true, a newly saved row. When isAddNew is false
	 * and the key is not stored, NULL_KEYCOL is returned.
	 */
	public static Keycol getCalcKey(Map<String, Object> values, List<String> extColList, boolean isAddNew) {
		String keycol = getCalcKeycol(values, extColList);
		if ("".equals(keycol)) {
			return NULL_KEYCOL;
		}
		Map<String, Keycol> keycolLocalCache = getKeycolLocalCache();
		if (keycolLocalCache.containsKey(keycol)) {
			return keycolLocalCache.get(keycol);
		}
		// A row found in the database is cached, so later calls for the same account skip the
		// query.
		DynamicObject dyo = BusinessDataServiceHelper.loadSingle("cad_keycol", "id,keycol", new QFilter[]{new QFilter("keycol", "=", keycol)});
		if (dyo != null) {
			Keycol keycolObj = new Keycol(keycol, dyo.getLong("id"), " ");
			keycolLocalCache.put(keycol, keycolObj);
			return keycolObj;
		}
		if (isAddNew) {
			// The new row receives every non-empty entry of values under its own map key, so those
			// keys must be field names of cad_keycol. A non-empty matvers is stored too, even
			// though it is left out of the hash.
			dyo = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
			Object value = null;
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				value = entry.getValue();
				if (!isDbDefaultValue(value)) {
					dyo.set(entry.getKey(), value);
				}
			}
			dyo.set("keycol", keycol);
			dyo.set("createtime", new Date());
			try {
				Object[] objs = null;
				// The save runs in a new transaction, so the row is committed on its own and is
				// not undone if the caller's transaction rolls back.
				try (TXHandle h = TX.requiresNew()) {
					objs = SaveServiceHelper.save(new DynamicObject[]{dyo});
				}
				// If save returns no objects, control falls through to NULL_KEYCOL.
				if (objs != null && objs.length > 0) {
					Keycol keycolObj = new Keycol(keycol, ((DynamicObject) objs[0]).getLong("id"), " ");
					keycolLocalCache.put(keycol, keycolObj);
					return keycolObj;
				}
			} catch (Exception e) {
				// saving failed, the key may have been stored meanwhile, so load it again
				logger.info("\u4fdd\u5b58keycol\u5f02\u5e38==>{}", e);
				// A key reloaded after a failed save is returned but not put into the cache, so
				// the next call finds it again through the database query.
				dyo = BusinessDataServiceHelper.loadSingle("cad_keycol", "id,keycol",
						new QFilter[]{new QFilter("keycol", "=", keycol)});
				if (dyo != null) {
					return new Keycol(keycol, dyo.getLong("id"), " ");
				}
			}
		}
		return NULL_KEYCOL;
	}

	/**
	 * The cache is keyed by CacheKeyUtil.getAcctId, so ids from one account are not served to
	 * another. Each account's map is created on first use.
	 */
	private static Map<String, Keycol> getKeycolLocalCache() {
		String acctId = CacheKeyUtil.getAcctId();
		if (accountKeycolLocalCache.containsKey(acctId)) {
			return accountKeycolLocalCache.get(acctId);
		}
		Map<String, Keycol> keycolLocalCache = Maps.newConcurrentMap();
		accountKeycolLocalCache.put(acctId, keycolLocalCache);
		return keycolLocalCache;
	}

	/**
	 * Reads the extension columns from the cad_keycol metadata on every call. Returns NULL_KEYCOL
	 * when obj is null, has no entity name, or matches no known entity or alias, because
	 * getKeycolValue then gives null or an empty map.
	 */
	public static Keycol getCalcKey(DynamicObject obj, boolean isAddNew) {
		List<String> extColList = getExtColList();
		Map<String, Object> values = getKeycolValue(obj, extColList);
		if (values == null || values.size() == 0) {
			return NULL_KEYCOL;
		}
		return getCalcKey(values, extColList, isAddNew);
	}

	/**
	 * Picks a field mapping by entity name for headers and by table alias for entry rows; the
	 * first matching branch wins. No branch fills productnum, so it only enters a key when a
	 * caller passes it in the map directly.
	 */
	private static Map<String, Object> getKeycolValue(DynamicObject obj, List<String> extColList) {
		if (obj == null || obj.getDataEntityType() == null || StringUtils.isEmpty(obj.getDataEntityType().getName())) {
			return null;
		}
		String entityName = obj.getDataEntityType().getName();
		Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
		// Simulation and effective results use the same field names as the standard keys.
		if (entityName.equals("cad_calcsimulationresult")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "matvers"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxproperty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_calceffectiveresult")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "matvers"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxproperty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_costbom")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxproperty"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_bomsetting")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "bomversion"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxprop"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_purprices")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_calcpurprices")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_outsourceprice")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_matcostinfo")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (obj.getDataEntityType().getAlias().equals("t_bd_vicebomentry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "copentrymaterial"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "copentryauxproperty"));
		} else if (obj.getDataEntityType().getAlias().equals("t_bd_bomentry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "entrymaterial"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "entryauxproperty"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "entryconfiguredcode"));
		} else if (obj.getDataEntityType().getAlias().equals("t_cad_calcsimularsentry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "submaterial"));
			result.put(KEY_VERSION, getAttrValue(obj, "submatvers"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "subauxproperty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "subproject"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "subtracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "subconfiguredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "sublot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key + EXT_FLAG));
			}
		} else if (obj.getDataEntityType().getAlias().equals("t_cad_calcsimularsentryal")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "origsubmaterial"));
			result.put(KEY_VERSION, getAttrValue(obj, "origsubmatvers"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "origsubauxproperty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "origsubproject"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "origsubtracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "origsubconfiguredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "origsublot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key + EXT_FLAG));
			}
		} else if (obj.getDataEntityType().getAlias().equals("t_cad_calceffectrsentry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "submaterial"));
			result.put(KEY_VERSION, getAttrValue(obj, "submatvers"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "subauxproperty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "subproject"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "subtracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "subconfiguredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "sublot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key + EXT_FLAG));
			}
		} else if (obj.getDataEntityType().getAlias().equals("t_cad_routersetting_entry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_router")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxproperty"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_costobject")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "projectnumber"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_plannedoutputbill")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("cad_factnedoutputbill")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (obj.getDataEntityType().getAlias().equals("t_sca_resourceuseentry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lot"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (obj.getDataEntityType().getAlias().equals("t_sca_matusecollectentry")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lotcoderule"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		} else if (entityName.equals("sca_matalloc") || entityName.equals("aca_matalloc")) {
			result.put(KEY_MATERIAL, getAttrValue(obj, "material"));
			result.put(KEY_VERSION, 0L);
			result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
			result.put(KEY_PROJECT, getAttrValue(obj, "project"));
			result.put(KEY_TRACKNUMBER, getAttrValue(obj, "tracknumber"));
			result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "configuredcode"));
			result.put(KEY_LOT, getAttrValue(obj, "lotcoderule"));
			for (String key : extColList) {
				result.put(key, getAttrValue(obj, key));
			}
		}
		return result;
	}
	// extension columns of cad_keycol are the fields whose name contains an underscore
	public static List<String> getExtColList() {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cad_keycol");
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
		Iterator<IDataEntityProperty> it = allFields.values().iterator();
		IDataEntityProperty pro;
		List<String> result = Lists.newArrayListWithCapacity(16);
		while (it.hasNext()) {
			pro = it.next();
			if (!pro.getName().contains("_")) {
				continue;
			}
			result.add(pro.getName());
		}
		Collections.sort(result);
		return result;
	}
	/**
	 * Long and String values are returned as they are, and a referenced DynamicObject is replaced
	 * by its id. Any other type, such as BigDecimal or Date, gives null and so never enters a key.
	 * Any exception, for example when the property does not exist, is logged and also gives null.
	 */
	public static Object getAttrValue(DynamicObject obj, String key) {
		try {
			if (obj.get(key) == null) {
				return null;
			}
			if (obj.get(key) instanceof Long) {
				return obj.getLong(key);
			} else if (obj.get(key) instanceof String) {
				return obj.getString(key);
			} else if (obj.get(key) instanceof DynamicObject) {// referenced data: use its id
				return obj.get(key + ".id");
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.error("\u5b9e\u4f53{}\u4e0d\u5b58\u5728\u5c5e\u6027{}", obj.getDataEntityType().getName(), key);
			return null;
		}
	}
	/**
	 * @param message
	 *        the joined key columns
	 * @return the Base64 encoded SHA-256 digest of the message
	 */
	public static String getKeyStr(String message) {
		return getSHA256Base64Str(message);
	}

	/**
	 * UTF-8 is set explicitly so the hash does not depend on the platform charset. SHA-256 gives
	 * 32 bytes, which Base64 encodes as a 44-character string.
	 */
	private static String getSHA256Base64Str(String message) {
		byte[] computation;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));
			computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e1) {
			// SHA-256 must be present on every Java platform. If it is missing anyway, the error
			// is rethrown as a business exception that includes the input text.
			throw new KDBizException(String.format("CalcKeyHelper:[%s] args:[%s]", e1.getMessage(), message));
		}
	}

	/**
	 * Builds one select expression per column and keeps each column's alias and position. A
	 * numeric column "qty" becomes "case when qty is Null then 0 else qty end qty", while other
	 * columns are selected unchanged. The result is a new DataSet produced by select.
	 */
	public static DataSet handleNullCol(DataSet detail) {
		RowMeta rowMeta = detail.getRowMeta();
		Field[] fields = rowMeta.getFields();
		int len = fields.length;
		String[] cols = new String[len];
		for (int i = 0; i < len; i++) {
			DataType type = fields[i].getDataType();
			cols[i] = fields[i].getAlias();
			if (type instanceof NumericType) {
				cols[i] = "case when " + cols[i] + " is Null then 0 else " + cols[i] + " end " + cols[i];
			}
		}
		return detail.select(cols);
	}
}
