/*
 * execute stores the given context and then calls the subclass's doExecute, which reads the
 * context back through getContext.
 */
package kd.macc.cad.common.check;

/**
 * 核算检查基础类：持有核算检查上下文，execute 设置上下文后执行检查。
 */
public abstract class AbstractCalcCheckAction {

    /** 核算检查上下文 */
    private CalcCheckContext context;

    /**
     * 执行检查
     *
     * @param context 核算检查上下文
     */
    public void execute(CalcCheckContext context) {
        // Assigned before doExecute runs because doExecute reads it through getContext. Before the
        // first execute call, getContext returns null.
        this.context = context;
        this.doExecute();
    }

    /**
     * 执行检查的具体逻辑
     */
    protected abstract void doExecute();

    public CalcCheckContext getContext() {
        return context;
    }
}
