/*
 * Closes and unions kd.bos.algo DataSet objects. The colse overloads close one dataset or an array
 * of them, skipping nulls. union projects the second dataset onto the first one's column names and
 * then unions the two. unionIfRowDiff first adds default-valued columns to the second dataset for
 * fields that only the first has, then does the same projection and union, so the result keeps the
 * first dataset's column order.
 */
package kd.macc.cad.common.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;

public class DataSetUtils {

	/**
	 * 关闭DataSet
	 * 
	 * @param dataSets
	 */
	public static void colse(DataSet[] dataSets) {
		if (dataSets == null || dataSets.length < 1) {
			return;
		}

		for (int i = 0; i < dataSets.length; i++) {
			DataSet dataSet = dataSets[i];
			if (dataSet == null) {
				continue;
			}
			dataSet.close();
		}
	}

	/**
	 * 关闭DataSet
	 */
	public static void colse(DataSet dataSet) {
		if (dataSet == null) {
			return;
		}

		dataSet.close();
	}

	/**
	 * 合并DataSet，已经对齐列
	 * 
	 * @param dataSet
	 * @param dataSetOther
	 */
	public static DataSet union(DataSet dataSet, DataSet dataSetOther) {
		// Selecting by the first dataset's field names puts the second dataset's columns in the
		// same order; every one of those names must exist in the second dataset.
		dataSetOther = dataSetOther.select(dataSet.getRowMeta().getFieldNames());
		dataSet = dataSet.union(dataSetOther);
		return dataSet;
	}

	/**
	 * 合并DataSet，两个dataset列不同时先补齐缺少的列再合并
	 * 
	 * @param dataSet1
	 * @param dataSet2
	 */
	@SuppressWarnings("unchecked")
	public static DataSet unionIfRowDiff(DataSet dataSet1, DataSet dataSet2) {
		List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
		// What remains are the fields of dataSet1 that have no equal field in dataSet2; only these
		// are added to dataSet2.
		srcFileds.removeAll(destFields);

		// 需要添加的列值
		String[] values = new String[srcFileds.size()];
		// 需要添加的列名
		List<String> keys = new ArrayList(10);
		for (int i = 0; i < srcFileds.size(); i++) {
			DataType dt = srcFileds.get(i).getDataType();

			// 增加对齐处理
			if (dt.equals(DataType.BigDecimalType)) {
				// Each default is written as text for addFields; for example, a string column gets
				// '' and a Long column gets 0L, while date and timestamp columns get null.
				values[i] = BigDecimal.ZERO + "";
			} else if (dt.equals(DataType.BooleanType)) {
				values[i] = "false";
			} else if (dt.equals(DataType.DoubleType)) {
				values[i] = "0.00d";
			} else if (dt.equals(DataType.IntegerType)) {
				values[i] = "0";
			} else if (dt.equals(DataType.LongType)) {
				values[i] = "0L";
			} else if (dt.equals(DataType.StringType)) {
				values[i] = "''";
			} else if (dt.equals(DataType.TimestampType)) {
				values[i] = "null";
			} else if (dt.equals(DataType.DateType)) {
				values[i] = "null";
			}
			keys.add(srcFileds.get(i).getName());
		}

		//对齐列
		if (srcFileds.size() > 0) {
			dataSet2 = dataSet2.addFields(values, keys.toArray(new String[keys.size()]));
		}

		//对齐列顺序
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		dataSet1 = dataSet1.union(dataSet2);
		return dataSet1;
	}
}
