/*
 * Drives a progress dialog whose state lives in the "macc" application cache under "progress:" +
 * progressId. excute seeds a fresh ProgressParamDto, opens the floating cad_common_progress form
 * carrying the id, and starts the task on a background thread. The task then reports through
 * setProgress, refreshProgress, showError and showSuccess, which each read the cached DTO, change
 * it and write it back. These update methods do nothing when no entry exists, so the entry must be
 * seeded first for that id. clearProgressParam removes the entry. Cache exceptions are logged and
 * swallowed.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *<p> 进度条 共通方法类
 */
public class ProgressHelper {

    private static final Log logger = LogFactory.getLog(ProgressHelper.class);

    public static final String Result_success = "success";

    private static final String KEY_PRE = "progress:";
    private static final String KEY_APPID = "macc";

    public static void excute(IFormView view, String progressId, String titile, Runnable task) {
        excute(view, progressId, titile, task, null);
    }

    public static void excute(IFormView view, String progressId, String titile, Runnable task,
                              CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_common_progress");
        showParameter.setCaption(titile);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("progressId", progressId);
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        // The entry is stored before the form opens and the thread starts, so the task's first
        // update finds it.
        setProgressParam(progressId, new ProgressParamDto());
        view.showForm(showParameter);
        view.showLoading(new LocaleString());

        // 启动一个后台执行任务的线程
        ThreadHelper.execute(task, TaskType.CAD_PROCESS);
    }

    public static void setProgress(String progressId, String opContent, int complete, int total, String unit) {
        setProgress(progressId, opContent, complete, total, unit, -1);
    }

    public static void setProgress(String progressId, String opContent, int complete, int total, String unit,
                                   int duration) {
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        paramDto.setComplete(complete);
        paramDto.setTotal(total);
        paramDto.setUnit(unit);
        // A negative duration, such as the -1 passed by the shorter overloads, clears
        // durationTimes to null instead of storing it.
        if (duration >= 0) {
            paramDto.setDurationTimes(duration);
        } else {
            paramDto.setDurationTimes(null);
        }
        setProgressParam(progressId, paramDto);
    }

    public static void setProgress(String progressId, String opContent, int complete, String unit) {
        setProgress(progressId, opContent, complete, unit, -1);
    }

    /**
     * This overload adds complete to the stored count, treating null as 0, and leaves total
     * untouched. For example, a stored 3 plus 2 gives 5.
     */
    public static void setProgress(String progressId, String opContent, int complete, String unit, int duration) {
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if(paramDto.getComplete() == null) {
        	paramDto.setComplete(0);
        }
        paramDto.setComplete(paramDto.getComplete() + complete);
        paramDto.setUnit(unit);
        if (duration >= 0) {
            paramDto.setDurationTimes(duration);
        } else {
            paramDto.setDurationTimes(null);
        }
        setProgressParam(progressId, paramDto);
    }

    public static void showError(String progressId, String error) {
        if (StringUtils.isBlank(error)) {
            return;
        }
        // Blank text is ignored, and longer text is cut to its first 30 characters before being
        // stored.
        if (error.length() > 30) {
            error = error.substring(0, 30);
        }
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setError(error);
        setProgressParam(progressId, paramDto);
    }

    public static void showSuccess(String progressId, String msg) {
        showSuccess(progressId, msg, -1);
    }

    public static void showSuccess(String progressId, String msg, int duration) {
        if (StringUtils.isBlank(msg)) {
            return;
        }
        if (msg.length() > 30) {
            msg = msg.substring(0, 30);
        }
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setSuccess(msg);
        if (duration >= 0) {
            paramDto.setDurationTimes(duration);
        } else {
            paramDto.setDurationTimes(null);
        }
        setProgressParam(progressId, paramDto);
    }

    /**
     * An empty id or any cache exception returns null, which makes every update method skip
     * silently.
     */
    public static ProgressParamDto getProgressParam(String progressId) {
        try {
            if (StringUtils.isEmpty(progressId)) {
                return null;
            }
            return AppCache.get(KEY_APPID).get(KEY_PRE + progressId, ProgressParamDto.class);
        } catch (Exception ex) {
            logger.error("获取进度条运行参数出现错误：", ex);
            return null;
        }
    }

    public static void setProgressParam(String progressId, ProgressParamDto paramDto) {
        try {
            AppCache.get(KEY_APPID).put(KEY_PRE + progressId, paramDto);
        } catch (Exception ex) {
            logger.error("设置进度条运行参数出现错误：", ex);
        }
    }

    public static void clearProgressParam(String progressId) {
        try {
            AppCache.get(KEY_APPID).remove(KEY_PRE + progressId);
        } catch (Exception ex) {
            logger.error("设置进度条运行参数出现错误：", ex);
        }
    }

    public static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,String progressId) {
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // isAddNum chooses between accumulating onto the stored count and replacing it. The unit
        // is always the localized "步", and durationTimes is always 0.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete((complete == null ? 0 : complete) + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // total is overwritten only when CadEmptyUtils does not treat it as empty; otherwise the
        // stored total is kept.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "ProgressHelper_1", "macc-cad-common"));
        paramDto.setDurationTimes(0);
        // A nowComplete of -1 marks the work finished by setting complete to the total. For
        // example, with total 10 the complete count becomes 10, whatever was added before.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        setProgressParam(progressId, paramDto);
    }

}
