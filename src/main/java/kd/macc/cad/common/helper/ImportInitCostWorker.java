/*
 * Deprecated Callable: its constructor ignores the given id list, and call() does no work and
 * returns null.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class ImportInitCostWorker implements Callable<Object> {
	protected static final Log logger = LogFactory.getLog(ImportInitCostHelper.class);

	public ImportInitCostWorker(List<Long> idList) {}

	@Override
	public Object call() {
		return null;
	}
}
