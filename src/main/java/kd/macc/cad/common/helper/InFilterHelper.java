/*
 * Builds ORM filters and queries for long value lists without putting every value into one "in"
 * clause. When a list is longer than the batch size, all three filter builders cut it into
 * consecutive chunks with Guava's Lists.partition and turn each chunk into its own QFilter. They
 * differ only in where the batch size comes from. queryDataSetIn runs one query per chunk and
 * unions the DataSets.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.QueryServiceHelper;

public class InFilterHelper {

	// 获取超出in库最大范围的Qfilter
	public static QFilter getQFilterByInMaxSize(String queryStr, List<Object> list, String qcp) {
		// 构建过滤条件
		QFilter qf = null;
		// Chunks hold at most inMaxSize values; with a size of 1000, a list of 2500 values gives
		// filters of 1000, 1000 and 500 values.
		if (list.size() > HugeInConfig.inMaxSize()) {
			List<List<Object>> lists = Lists.partition(list, HugeInConfig.inMaxSize());
			for (List<Object> tempList : lists) {
				if (qf == null) {
					qf = new QFilter(queryStr, qcp, tempList);
				} else if ("in".equals(qcp)) {
					qf = qf.or(new QFilter(queryStr, qcp, tempList));
				} else {
					qf = qf.and(new QFilter(queryStr, qcp, tempList));
				}
			}
		} else {
			qf = new QFilter(queryStr, qcp, list);
		}
		return qf;
	}

	// 获取超出in库范围的Qfilter
	public static QFilter getQFilterByInThreshold(String queryStr, List<Object> list, String qcp) {
		// 构建过滤条件
		QFilter qf = null;
		// The limit is one below inThreshold, so no chunk reaches the threshold itself.
		if (list.size() > HugeInConfig.inThreshold() - 1) {
			List<List<Object>> lists = Lists.partition(list, HugeInConfig.inThreshold() - 1);
			for (List<Object> tempList : lists) {
				if (qf == null) {
					qf = new QFilter(queryStr, qcp, tempList);
				} else if ("in".equals(qcp)) {
					qf = qf.or(new QFilter(queryStr, qcp, tempList));
				} else {
					qf = qf.and(new QFilter(queryStr, qcp, tempList));
				}
			}
		} else {
			qf = new QFilter(queryStr, qcp, list);
		}
		return qf;
	}

	// 获取超出in库范围的Qfilter
	public static QFilter getQFilterByBachSize(String queryStr, List<Object> list, String qcp, int batchSize) {
		// 构建过滤条件
		QFilter qf = null;
		// batchSize must be positive, because Lists.partition rejects zero or less. An empty list
		// is not partitioned and yields one filter with no values.
		if (list.size() > batchSize) {
			List<List<Object>> lists = Lists.partition(list, batchSize);
			for (List<Object> tempList : lists) {
				if (qf == null) {
					qf = new QFilter(queryStr, qcp, tempList);
				} else if ("in".equals(qcp)) {
					qf = qf.or(new QFilter(queryStr, qcp, tempList));
				} else {
					qf = qf.and(new QFilter(queryStr, qcp, tempList));
				}
			}
		} else {
			qf = new QFilter(queryStr, qcp, list);
		}
		return qf;
	}

	/**
	 * 处理in条件批量查询方法
	 * 
	 * @param entity      表名
	 * @param selectField 查询字段
	 * @param filter      其他过滤方式
	 * @param inField     in过滤字段
	 * @param listIds     字段值
	 */
	public static DataSet queryDataSetIn(String entity, String selectField, QFilter filter, String inField,
			List<Object> listIds) {
		return queryDataSetIn(entity, selectField, filter, inField, listIds, 200000);
	}

	/**
	 * 处理in条件批量查询方法
	 * 
	 * @param entity      表名
	 * @param selectField 查询字段
	 * @param filter      其他过滤方式
	 * @param inField     in过滤字段
	 * @param listIds     字段值
	 * @param batch       批处理数量
	 */
	public static DataSet queryDataSetIn(String entity, String selectField, QFilter filter, String inField,
			List<Object> listIds, int batch) {
		List<Object> batchIds;
		// A null or empty list is replaced by a single -1L, so the loop runs once and the method
		// returns a DataSet instead of null.
		if (listIds == null || listIds.isEmpty()) {
			batchIds = new ArrayList<>();
			batchIds.add(-1L);
		} else {
			batchIds = listIds;
		}
		DataSet csDataSet = null;
		List<List<Object>> groupList = Lists.partition(batchIds, batch);
		for (List<Object> list : groupList) {
			QFilter coFilter = new QFilter(inField, "in", list);
			DataSet dataSet = QueryServiceHelper.queryDataSet(entity, entity, selectField,
					new QFilter[] { filter, coFilter }, null);
			if (csDataSet == null) {
				csDataSet = dataSet;
			} else {
				csDataSet = csDataSet.union(dataSet);
			}
		}
		return csDataSet;
	}
}
