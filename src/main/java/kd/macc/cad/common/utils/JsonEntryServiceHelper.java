/*
 * Queries an entity whose sub-entry rows are stored as one JSON text column and returns them as
 * flat rows. queryJsonSubEntryDataSetX rewrites the select list to replace the sub-entry fields
 * with the JSON column, runs the query, derives the result columns from entity metadata, and adds
 * a groupBy on id with JsonEntryFillFunction to expand the JSON. That method only builds the job,
 * and nothing runs until the session commits. The DataSet overloads wrap it in an AlgoX job
 * session: they attach a DataSetOutput, commit with a one-hour limit and read the output back by
 * its id.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class JsonEntryServiceHelper {

	private static final Log logger = LogFactory.getLog(JsonEntryServiceHelper.class);

	/**
	 * The JSON column for sub-entry x is named x_json.
	 */
	private static final String SUBENTRYJSON_FLAG = "_json";


	public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entityName, String selectFields,String jsonSubEntry,QFilter[] filters,JobSession session){
		// Same as the seven-argument form with isEmptyReturnNull false, so an empty query still
		// yields a job.
		return queryJsonSubEntryDataSetX(algoKey,entityName,selectFields,jsonSubEntry,filters,session,false);
	}
	
	public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields,String jsonSubEntry,QFilter[] filters){
		// Uses a session keyed by algoKey alone and applies no ordering, unlike the overload that
		// takes orderBys.
		JobSession session = AlgoX.createSession(algoKey);
		
		DataSetX input = queryJsonSubEntryDataSetX(algoKey,entityName,selectFields,jsonSubEntry,filters,session,false);
		DataSetOutput result = new DataSetOutput(input.getRowMeta());
		input.output(result);
		session.commit(1, TimeUnit.HOURS);
		return session.readDataSet(result.getId());

	}

	/**
	 *
	 * 查询单据体JSON字段解析后的DataSet
	 * @param algoKey
	 * @param entityName
	 * @param selectFields
	 * @param jsonSubEntry 指定了转换的子分录
	 * @param session
	 * @param isEmptyReturnNull
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entityName, String selectFields,String jsonSubEntry,QFilter[] filters,JobSession session,boolean isEmptyReturnNull){
		if (StringUtils.isEmpty(jsonSubEntry)) {
			return null;
		}
		if (StringUtils.isEmpty(selectFields)) {
			return null;
		}
		List<String> subEntryFields = new ArrayList(16);//传入指定的分录字段
		List<String> subEntryAliasFields = new ArrayList(16);//别名的分录字段，用于拼装独立查询参数
		// Aliases written as as, As or aS are rewritten to AS, so a single split on " AS " finds
		// all of them.
		selectFields = selectFields.replace(" as ", " AS ");
		selectFields = selectFields.replace(" As ", " AS ");
		selectFields = selectFields.replace(" aS ", " AS ");
		String ss[] = selectFields.split(",");
		StringBuilder newSelectSb = new StringBuilder();
		boolean isContainIdField = false;
		for(int i=0;i<ss.length;i++){
			String field = ss[i].trim();
			String asField = null;
			// Without an alias, the alias is the field itself; with one, the field is the text
			// before the first space.
			if (field.contains(" AS ")) {
				asField = field.split(" AS ")[1];
				field = field.split(" ")[0];
			}else{
				asField = field;
			}

			// This is a prefix test, so only fields starting with jsonSubEntry followed by "." are
			// treated as sub-entry fields.
			if (field.startsWith(jsonSubEntry + ".")){
				subEntryFields.add(field);
				subEntryAliasFields.add(asField);
			}else{
				if (asField.equals("id")) {
					isContainIdField = true;
				}
				if (newSelectSb.length() > 0) {
					newSelectSb.append(",");
				}
				newSelectSb.append(field).append(" as ").append(asField);
			}
		}

		String jsonFieldName = jsonSubEntry + JsonEntryServiceHelper.SUBENTRYJSON_FLAG;
		if (newSelectSb.length() > 0) {
			newSelectSb.append(",");
		}
		newSelectSb.append(jsonFieldName);
		String newSelect = newSelectSb.toString();

		// id is added when no column is aliased id, because the reduce groups by id. Example: for
		// selectFields "billno, entry.qty as q" and jsonSubEntry entry, the query becomes
		// "id,billno as billno,entry_json", while entry.qty goes to subEntryFields with alias q.
		if (!isContainIdField) {
			newSelect = "id," + newSelect;
		}
		//拼装新的select
		DataSet srcDataSet = QueryServiceHelper.queryDataSet(algoKey,entityName,newSelect,filters, null);
		// Only this flag turns an empty result into null, and the dataset is closed first.
		if (isEmptyReturnNull && srcDataSet.isEmpty()) {
			srcDataSet.close();
			return null;
		}

		//获取元信息
		IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		List<Field> resultFieldsList = new ArrayList(16);
		// Result columns start as the query's columns minus the JSON one, which matches what
		// buildNewRowX copies.
		for (Field field : srcDataSet.getRowMeta().getFields()) {
			if (field.getName().equals(jsonFieldName)) {
				continue;
			}
			resultFieldsList.add(field);
		}


		IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dt,jsonSubEntry);
		if (jsonEntryType == null) {
			return null;
		}
		//创建需要新增的字段
		addJsonSubEntryFields(jsonSubEntry,subEntryFields, subEntryAliasFields,resultFieldsList,jsonEntryType);

		DataSetX srcDataSetX = session.fromInput(new DataSetInput(srcDataSet));

		//将json分录拆分成dataset

		//定义输出的元信息
		RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[0]));
		// Grouping on id gives the reducer all rows of one id together; each row is still expanded
		// on its own, so one input row becomes as many rows as its JSON data array holds.
		srcDataSetX = srcDataSetX.groupBy(new String[] { "id" }).reduceGroup(new JsonEntryFillFunction(jsonSubEntry,resultRowMeta,subEntryFields,subEntryAliasFields,jsonFieldName));

		return srcDataSetX;
	}

	/**
	 * 封装查询结果，产生的dataSet带有jsonSubEntry子分录解析后的分录字段，列名为查询字段的别名
	 *
	 * @param algoKey
	 * @param entityName
	 * @param selectFields
	 * @param jsonSubEntry
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields,String jsonSubEntry,QFilter[] filters,String orderBys){
		if(StringUtils.isEmpty(jsonSubEntry)){
			// Without a sub-entry, this is a plain query that applies the given ordering.
			return QueryServiceHelper.queryDataSet(algoKey,entityName,selectFields,filters, orderBys);
		}
		if (StringUtils.isEmpty(selectFields)) {
			return null;
		}

		JobSession session = AlgoX.createSession(algoKey+"jsonQuery");
		
		
		DataSetX srcDataSetX = queryJsonSubEntryDataSetX(algoKey,entityName,selectFields,jsonSubEntry,filters,session);

		String resulFields[] = srcDataSetX.getRowMeta().getFieldNames();
		DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
		String resultId = resultSetOutput.getId();
		srcDataSetX.output(resultSetOutput);

		//提交执行任务
		long start = System.currentTimeMillis();
		logger.info("JsonEntryTransfer:start:{}", start);
		// commit runs the job and waits up to one hour; the two log lines record the start time
		// and then the elapsed milliseconds.
		session.commit(1, TimeUnit.HOURS);
		logger.info("JsonEntryTransfer:end:{}", System.currentTimeMillis() - start);
		// The output is read back using the id taken before output and reprojected in the row
		// meta's field order; orderBys is a comma-separated list applied afterwards.
		DataSet resultDataSet =  session.readDataSet(resultId).select(resulFields);
		if (orderBys != null && StringUtils.isNotEmpty(orderBys.trim())) {
			resultDataSet = resultDataSet.orderBy(orderBys.split(","));
		}

		return resultDataSet;
	}


	/**
	 * 新增待处理的字段到原列表
	 * @param jsonSubEntry
	 * @param subEntryFields
	 * @param subEntryAliasFields
	 * @param resultFieldsList
	 * @param jsonEntryType
	 */
	private static void addJsonSubEntryFields(String jsonSubEntry, List<String> subEntryFields, List<String> subEntryAliasFields,List<Field> resultFieldsList,IDataEntityType jsonEntryType) {
		DataEntityPropertyCollection jsonEntryFields =jsonEntryType.getProperties();

		for (int i =0;i< subEntryFields.size();i++) {
			String subEntryField = subEntryFields.get(i);
			String subEntryAliasField = subEntryAliasFields.get(i);
			// Property names in the sub-entry type drop the entry prefix and store a basedata path
			// ending in .id as _id, which is the same mapping the fill function applies to JSON
			// index names.
			String field = subEntryField.replace(jsonSubEntry + ".", "");
			if (field.endsWith(".id")) {
				field = field.replace(".id", "_id");
			}
			IDataEntityProperty dp = jsonEntryFields.get(field);
			// Basedata and DynamicObject properties become Long columns holding the id; a property
			// type not listed here adds no column.
			Object type = dp.getPropertyType();
			if (type.equals(String.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.StringType));
			}else if (type.equals(BigDecimal.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.BigDecimalType));
			}else if (type.equals(Integer.class) || type.equals(int.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.IntegerType));
			}else if (type.equals(Long.class) || type.equals(long.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.LongType));
			}else if (type.equals(Double.class) || type.equals(double.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.DoubleType));
			}else if (type.equals(Date.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.DateType));
			}else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.BooleanType));
			}else if(type.equals(BasedataEntityType.class)){
				resultFieldsList.add(new Field(subEntryAliasField, DataType.LongType));
			}else if(type.equals(DynamicObject.class)){
				resultFieldsList.add(new Field(subEntryAliasField, DataType.LongType));
			}

		}

	}

	/**
	 * 由实体类型获取子分录实体类型
	 * @param dt
	 * @param jsonSubEntry
	 * @return
	 */
	private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
		// Walks the dot-separated path from the root type: at each collection property, the
		// current type becomes that collection's item type, and the type reached after the last
		// segment is returned. A segment that is not a collection leaves the type unchanged.
		String ss[] = jsonSubEntry.split("\\.");
		IDataEntityType tmpDt = dt;

		for(int i=0;i<ss.length;i++) {
			IDataEntityProperty dp = tmpDt.getProperties().get(ss[i]);

			//判断是否是ICollectionProperty
			if(dp instanceof ICollectionProperty) {
				ICollectionProperty dcp = (ICollectionProperty)dp;
				tmpDt = dcp.getItemType();
			}
			if (i == ss.length -1) {
				return tmpDt;
			}

		}

		return null;
	}
}
