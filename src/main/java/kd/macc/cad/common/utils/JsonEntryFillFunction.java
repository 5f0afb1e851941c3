/*
 * Group-reduce step that expands a JSON sub-entry column into separate rows. Each input row's JSON
 * column holds an object with an index array of column names and a data array of value rows.
 * reduce emits one output row per data row: buildNewRowX copies the row's other columns by name,
 * and setRowValue fills each sub-entry alias column from the JSON. A row whose JSON is blank, has
 * no index or has no data still yields one row, with setNullValue defaults in the alias columns.
 * JsonEntryServiceHelper builds the result row meta and runs this step after grouping by id.
 */
package kd.macc.cad.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

public class JsonEntryFillFunction extends GroupReduceFunction {

	private RowMeta destRowMeta;
	/**
	 * These two lists run in parallel: the same position holds a selected sub-entry field path and
	 * the alias of the destRowMeta column it is written to.
	 */
	private List<String> subEntryFields;
	private List<String> subEntryAliasFields;
	private String jsonSubEntry;
	private String jsonFieldName;
	private RowMeta srcRowMeta;

	private static final long serialVersionUID = 1L;
	
	/**
	 * These SimpleDateFormat instances are shared by every use of the class, so setRowValue parses
	 * inside a synchronized block on each of them.
	 */
	private static final SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat dateTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	public JsonEntryFillFunction(String jsonSubEntry,RowMeta resultRowMeta,List<String> subEntryFields,List<String> subEntryAliasFields,String jsonFieldName) {
		this.jsonSubEntry = jsonSubEntry;
		this.destRowMeta = resultRowMeta;
		this.subEntryFields = subEntryFields;
		this.jsonFieldName = jsonFieldName;
		this.subEntryAliasFields = subEntryAliasFields;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.destRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// This must be set before buildNewRowX runs, because that method copies columns by source
		// field name.
		this.srcRowMeta = this.getSourceRowMeta();
		for (RowX rowX : iterable) {
			// 获取json数据
			String json = rowX.getString(srcRowMeta.getFieldIndex(this.jsonFieldName));
			boolean isEmpty = false;
			JSONArray data = null;
			JSONArray index = null;
			if (StringUtils.isEmpty(json)) {
				isEmpty = true;
			} else {
				JSONObject jsonObject = JSON.parseObject(json);
				data = jsonObject.getJSONArray("data");
				index = jsonObject.getJSONArray("index");
				// A parsed object with no index or no data rows is treated like a blank column.
				if (data == null || index == null || data.size() == 0) {
					isEmpty = true;
				}
			}

			if (isEmpty) {
				RowX newRowX = buildNewRowX(rowX);
				for (String key : this.subEntryAliasFields) {
					this.setRowValue(newRowX, key,null);
				}
				collector.collect(newRowX);
				continue;
			}

			//构建索引
			Map<String, Integer> keyMap = Maps.newHashMapWithExpectedSize(10);
			// Maps each index column name to its position in every data row; for example, index
			// ["qty","material_id"] gives qty→0 and material_id→1.
			if (index != null) {
				for (int i = 0; i < index.size(); i++) {
					keyMap.put(index.getString(i), i);
				}
			}

			String subEntryTypePre = this.jsonSubEntry + ".";
			
			//设置值
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					RowX newSubRowX = buildNewRowX(rowX);
					JSONArray dataRow = data.getJSONArray(i);
					for (int findex=0;findex<this.subEntryFields.size();findex++) {
						String key = this.subEntryFields.get(findex);
						String aliasKey = this.subEntryAliasFields.get(findex);
						// Example: with jsonSubEntry entry, the field entry.material.id becomes
						// material.id and then material_id, and that name must appear in index for
						// the lookup below.
						String newKey = key.replace(subEntryTypePre, "");
						if (newKey.indexOf(".id") > -1) {//针对基础资料的处理
							newKey = newKey.replace(".id", "_id");
						}
						Object value = dataRow.get(keyMap.get(newKey));
						this.setRowValue(newSubRowX, aliasKey, value);
					}
					collector.collect(newSubRowX);
				}
			}

		}
	}

	/**
	 * 根据值类型设置数据
	 * @param newRowX
	 * @param key
	 * @param object
	 */
	private void setRowValue(RowX newRowX, String key, Object object) {
		// A JSON null gets the same type default as a missing entry.
		if(object == null) {
			this.setNullValue(newRowX, key);
			return ;
		}
		String str = object.toString();
		int index = this.destRowMeta.getFieldIndex(key);
		DataType dt = this.destRowMeta.getField(index).getDataType();
		if (dt.equals(DataType.BigDecimalType)) {
			newRowX.set(index, new BigDecimal(str));
		} else if (dt.equals(DataType.BooleanType)) {
			newRowX.set(index, Boolean.parseBoolean(str));
		}  else if (dt.equals(DataType.DoubleType)) {
			newRowX.set(index, Double.parseDouble(str));
		}  else if (dt.equals(DataType.IntegerType)) {
			newRowX.set(index, Integer.parseInt(str));
		}  else if (dt.equals(DataType.LongType)) {
			newRowX.set(index, Long.parseLong(str));
		}  else if (dt.equals(DataType.StringType)) {
			newRowX.set(index, str);
		}  else if (dt.equals(DataType.TimestampType) || dt.equals(DataType.DateType)) {
			Date returnDate ;
			try {
				// A trimmed length of 10 characters selects the date-only pattern; any other
				// length must match the date-time pattern, and a parse failure is rethrown
				// unchecked, which fails the job.
				if (str.trim().length() == 10) {
					synchronized (dateSdf) {
						returnDate = dateSdf.parse(str);
					}
				}else {
					synchronized (dateTimeSdf) {
						returnDate = dateTimeSdf.parse(str);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			newRowX.set(index,returnDate);
		}
	}

	/**
	 * 基于原DataSet的RowX创建新的RowX，并在原先值上赋值，防止后续set索引乱位丢值
	 * @param rowX
	 * @return
	 */
	private RowX buildNewRowX(RowX rowX) {
		RowX newRowX = new RowX(this.destRowMeta.getFields().length);
		for (String key : this.srcRowMeta.getFieldNames()) {
			if (this.jsonFieldName.equals(key)) {
				continue;
			}
			// Every source column except the JSON one must exist in destRowMeta, because its index
			// is looked up there by the same name.
			newRowX.set(this.destRowMeta.getFieldIndex(key),rowX.get(this.srcRowMeta.getFieldIndex(key)));
		}
		return newRowX;
	}

	/**
	 * 设置空值
	 * @param newRowX
	 * @param key
	 */
	private void setNullValue(RowX newRowX, String key) {
		int index = this.destRowMeta.getFieldIndex(key);
		DataType dt = this.destRowMeta.getField(index).getDataType();
		if (dt.equals(DataType.BigDecimalType)) {
			newRowX.set(index, BigDecimal.ZERO);
		} else if (dt.equals(DataType.BooleanType)) {
			newRowX.set(index, Boolean.FALSE);
		}  else if (dt.equals(DataType.DoubleType)) {
			newRowX.set(index, 0.0d);
		}  else if (dt.equals(DataType.IntegerType)) {
			newRowX.set(index, 0);
		}  else if (dt.equals(DataType.LongType)) {
			newRowX.set(index, 0L);
		}  else if (dt.equals(DataType.StringType)) {
			// Strings default to a single space rather than an empty string; Timestamp columns get
			// null, and DateType columns are not assigned here.
			newRowX.set(index, " ");
		}  else if (dt.equals(DataType.TimestampType)) {
			newRowX.set(index,null);
		}
	}

}
