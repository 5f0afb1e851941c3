/*
 * Spreads a cost difference over a list of records by adding shares of it to a BigDecimal amount
 * field, which is read and written through ObjectPropertyHelper with the given RowMeta. The first
 * method weights each share by the record's absolute amount and may repeat up to five passes. The
 * second weights each share by absolute quantity in a single pass and keeps every amount's sign.
 * In both methods, whatever is left is added to the record with the largest absolute amount or
 * quantity. Records are changed in place, and the second method may also reorder the caller's
 * list.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本差异调整拆分计算工具类
 */
public class TailDiffHelper {
	private static final Log logger = LogFactory.getLog(TailDiffHelper.class);


	/**
	 * 成本差异调整拆分计算
	 */
	public static void tailDiff(List<Object> objList, String amtProperty, BigDecimal diffAmt, int amtScale,
			RowMeta rowmeta) {
		// compareTo is used rather than equals, so a zero of any scale, such as 0.00, also returns
		// without changes.
		if (diffAmt == null || diffAmt.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		if (objList == null || objList.size() == 0) {
			return;
		}

		logger.info("成本调差开始{},{},{}" , amtProperty, diffAmt , amtScale);
		BigDecimal total = BigDecimal.ZERO;
		// 最大金额记录，特殊处理
		Object maxItem = objList.get(0);
		// 获取对应金额字段值进行比较
		BigDecimal compareTmp = BigDecimal.ZERO;
		// Sums absolute amounts and finds the record with the largest absolute amount. On ties the
		// first record wins, and if all amounts are zero the first element is kept.
		for (Object calObj : objList) {
			// The field must hold a non-null BigDecimal, because abs() is called on it directly.
			BigDecimal tmpAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, amtProperty, rowmeta);
			total = total.add(tmpAmt.abs());
			if (tmpAmt.abs().compareTo(compareTmp) > 0) {
				compareTmp = tmpAmt.abs();
				maxItem = calObj;
			}
		}
		// The diff is non-zero here, so the division below is defined. For example, with a largest
		// amount of 3 and a diff of 0.05 the ratio is 60, so the passes run; with a diff of 0.01
		// the ratio is 300, so they are skipped and the whole diff goes to the largest record. The
		// total > 0 check keeps the ratio division inside the passes from dividing by zero.
		BigDecimal maxBigDecimal = (BigDecimal) ObjectPropertyHelper.getFieldValue(maxItem, amtProperty, rowmeta);
		// 如果最大金额不小于差异的100倍，就不再进行多次调差
		if (maxBigDecimal.abs().divide(diffAmt.abs(), 10, RoundingMode.HALF_UP).compareTo(new BigDecimal("100")) < 0 && total.abs().compareTo(BigDecimal.ZERO) > 0) {
			logger.info("成本调差{},{}" , maxBigDecimal , diffAmt);
			// 最小的表示精度
			BigDecimal min = BigDecimal.ONE.divide(BigDecimal.valueOf(Math.pow(10, amtScale)), amtScale, RoundingMode.HALF_UP);
			for (int count = 0; diffAmt.abs().compareTo(min) > 0 && count < 5; count++) {
				// Each pass freezes the total and diff it starts with. Shares inside one pass
				// therefore come from the same base, even though diffAmt shrinks as records are
				// adjusted.
				BigDecimal tmpTotal = total;
				BigDecimal tmpDiff = diffAmt;
				total = BigDecimal.ZERO;
				logger.info("成本多次调差{},{},{}", diffAmt,count , tmpTotal);
				for (Object calObj : objList) {
					// If every adjusted amount summed to zero in the previous pass, no ratio can
					// be taken, and the remaining diff is left for the largest record.
					if (tmpTotal.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
					BigDecimal tmpAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, amtProperty, rowmeta);
					BigDecimal ratio = tmpAmt.abs().divide(tmpTotal.abs(), 10, RoundingMode.HALF_UP);
					// Example: amounts 3 and 2, total 5, diff 0.05, scale 2. The ratios are 0.6
					// and 0.4, giving shares 0.03 and 0.02. diffAmt drops to 0 and the loop
					// breaks.
					BigDecimal addDiff = tmpDiff.multiply(ratio).setScale(amtScale, RoundingMode.HALF_UP);
					if (addDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal addBg = tmpAmt.add(addDiff);
						ObjectPropertyHelper.setFieldValue(calObj, amtProperty, addBg, rowmeta);
						diffAmt = diffAmt.subtract(addDiff);
					}
					// 累计调整后的金额
					total = total.add(((BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, amtProperty, rowmeta)).abs());
					if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}
			}
		}
		// 剩余差异补到最大金额记录
		if(diffAmt.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal tmpAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(maxItem, amtProperty, rowmeta);
			tmpAmt = tmpAmt.add(diffAmt);
			logger.info("成本补差{},{}" , diffAmt , tmpAmt);
			ObjectPropertyHelper.setFieldValue(maxItem, amtProperty, tmpAmt, rowmeta);
		}
	}

	/**
	 * Works like the method above, but weights shares by the absolute value of qtyProperty, and an
	 * adjustment is clamped so it cannot flip an amount's sign. Any part of a share that would
	 * cross zero stays in diffAmt. isAbsComp only affects how records are ranked when the leftover
	 * has to be pushed down the list.
	 */
	public static void tailDiff(List<Object> objList, String qtyProperty,String amtProperty, BigDecimal diffAmt, int amtScale,
						 RowMeta rowmeta,boolean isAbsComp) {
		if (diffAmt == null || diffAmt.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		if (objList == null || objList.isEmpty()) {
			return;
		}
		BigDecimal total = BigDecimal.ZERO;
		// 最大数量记录，特殊处理
		Object maxItem = objList.get(0);
		// 获取对应数量字段值进行比较
		BigDecimal compareTmp = BigDecimal.ZERO;
		for (Object calObj : objList) {
			BigDecimal qty = (BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, qtyProperty, rowmeta);
			total = total.add(qty.abs());
			if (qty.abs().compareTo(compareTmp) > 0) {
				compareTmp = qty.abs();
				maxItem = calObj;
			}
		}
		// A single-record list skips allocation and sign checks; the whole diff is added to that
		// record at the end.
		if(objList.size() > 1) {
			// The threshold uses the amount of the record with the largest quantity, and the
			// quotient is rounded to a whole number. A ratio of 99.5 therefore rounds to 100 and
			// skips allocation.
			BigDecimal maxBigDecimal = (BigDecimal) ObjectPropertyHelper.getFieldValue(maxItem, amtProperty, rowmeta);
			// 如果最大金额不小于差异的100倍，就不按数量占比分摊
			if (maxBigDecimal.abs().divide(diffAmt.abs(), 0, RoundingMode.HALF_UP).compareTo(new BigDecimal(100)) < 0
					&& total.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal tempDiffAmt = diffAmt;
				// 按数量占比分摊
				for (Object calObj : objList) {
					BigDecimal tmpAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, amtProperty, rowmeta);
					BigDecimal qty = (BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, qtyProperty, rowmeta);
					BigDecimal ratio = qty.abs().divide(total.abs(), 10, RoundingMode.HALF_UP);
					// tempDiffAmt keeps the original diff, so each share is taken from it rather
					// than from the shrinking remainder.
					BigDecimal addDiff = tempDiffAmt.multiply(ratio).setScale(amtScale, RoundingMode.HALF_UP);
					if (addDiff.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal addBg = tmpAmt.add(addDiff);
						// 调整前后金额正负号保持一致
						boolean amtBeforeWay = tmpAmt.compareTo(BigDecimal.ZERO) >= 0;
						boolean amtAfterWay = addBg.compareTo(BigDecimal.ZERO) >= 0;
						// Example: amount 0.02 with share -0.05 gives -0.03, which flips the sign.
						// The record is set to 0, only -0.02 is consumed, and -0.03 stays in
						// diffAmt. A zero amount counts as non-negative.
						if (amtBeforeWay != amtAfterWay) {
							addDiff = addDiff.subtract(addBg);
							addBg = BigDecimal.ZERO;
						}
						ObjectPropertyHelper.setFieldValue(calObj, amtProperty, addBg, rowmeta);
						diffAmt = diffAmt.subtract(addDiff);
					}
					if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}
			}
			if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}
			// The leftover goes to the record with the largest quantity when that keeps its sign;
			// otherwise it is spread down the sorted list.
			BigDecimal cost = (BigDecimal) ObjectPropertyHelper.getFieldValue(maxItem, amtProperty, rowmeta);
			BigDecimal addDiffAmt = cost.add(diffAmt);
			// 调整前后金额正负号保持一致
			boolean costBeforeWay = cost.compareTo(BigDecimal.ZERO) >= 0;
			boolean costAfterWay = addDiffAmt.compareTo(BigDecimal.ZERO) >= 0;
			if (costBeforeWay == costAfterWay) {
				ObjectPropertyHelper.setFieldValue(maxItem, amtProperty, addDiffAmt, rowmeta);
				return;
			}
			// The caller's list is sorted in place by descending quantity. Without isAbsComp,
			// negative quantities sort after positive ones.
			Collections.sort(objList,(o1, o2) -> {
				BigDecimal o1Val = (BigDecimal) ObjectPropertyHelper.getFieldValue(o1, qtyProperty, rowmeta);
				BigDecimal o2Val = (BigDecimal) ObjectPropertyHelper.getFieldValue(o2, qtyProperty, rowmeta);
				// 按绝对值进行倒序排序
				if( isAbsComp) {
					o1Val = o1Val.abs();
					o2Val = o2Val.abs();
				}
				return o2Val.compareTo(o1Val);
			});
			// 按数量从大到小进行分摊
			for (Object calObj : objList) {
				BigDecimal tmpAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(calObj, amtProperty, rowmeta);
				BigDecimal addBg = tmpAmt.add(diffAmt);
				// 调整前后金额正负号保持一致
				boolean amtBeforeWay = tmpAmt.compareTo(BigDecimal.ZERO) >= 0;
				boolean amtAfterWay = addBg.compareTo(BigDecimal.ZERO) >= 0;
				// Example: amount 5 and remaining diff -8 give -3. The record becomes 0 and -3 is
				// carried to the next record. If no record can absorb it, the remainder falls
				// through to the final block.
				if (amtBeforeWay != amtAfterWay) {
					diffAmt = addBg;
					addBg = BigDecimal.ZERO;
				} else {
					diffAmt = BigDecimal.ZERO;
				}
				ObjectPropertyHelper.setFieldValue(calObj, amtProperty, addBg, rowmeta);
				if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
					return;
				}
			}
		}
		// 剩余差异补到最大数量记录
		if(diffAmt.compareTo(BigDecimal.ZERO) != 0){
			BigDecimal tmpAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(maxItem, amtProperty, rowmeta);
			ObjectPropertyHelper.setFieldValue(maxItem, amtProperty,tmpAmt.add(diffAmt),rowmeta);
		}
	}
}
