/*
 * Each method returns the display name of one document type, or the word for "yes", through
 * ResManager.loadKDString. Each call passes a Chinese default text, a resource key and the project
 * "macc-cad-common". The text is looked up on every call, so it follows the language in effect
 * when the method is called.
 */
package kd.macc.cad.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据类型等多语言显示名称
 */
public class MultiLanguageConstants {

    public static String getCadMftOrderLog() {
        return ResManager.loadKDString("生产工单变更单", "MultiLanguageConstants_0", "macc-cad-common");
    }

    public static String getCadMftOrderSplitLog() {
        return ResManager.loadKDString("生产工单拆分单", "MultiLanguageConstants_1", "macc-cad-common");
    }

    public static String getCadMftOrder() {
        return ResManager.loadKDString("生产工单", "MultiLanguageConstants_2", "macc-cad-common");
    }

    public static String getCadOmMftOrderLog() {
        return ResManager.loadKDString("委外工单变更单", "MultiLanguageConstants_3", "macc-cad-common");
    }

    /**
     * The key MultiLanguageConstants_10 is out of order with its neighbours. Translations are tied
     * to the key string, so a new entry should take an unused number instead of renumbering the
     * existing keys.
     */
    public static String getCadOmMftOrderSplitLog() {
        return ResManager.loadKDString("委外工单拆分单", "MultiLanguageConstants_10", "macc-cad-common");
    }

    public static String getCadOmMftOrder() {
        return ResManager.loadKDString("委外工单", "MultiLanguageConstants_4", "macc-cad-common");
    }

    /**
     * Returns the word for "yes", not a document name.
     */
    public static String getCadIs() {
        return ResManager.loadKDString("是", "MultiLanguageConstants_5", "macc-cad-common");
    }

    public static String getCadProcessReportBill() {
        return ResManager.loadKDString("工序汇报单", "MultiLanguageConstants_6", "macc-cad-common");
    }

    public static String getCadReportResourceAdjust() {
        return ResManager.loadKDString("汇报资源调整单", "MultiLanguageConstants_7", "macc-cad-common");
    }

    public static String getCadMftOrderReport() {
        return ResManager.loadKDString("工单汇报单", "MultiLanguageConstants_8", "macc-cad-common");
    }

    /**
     * Key MultiLanguageConstants_9 holds the text for an outsourced operation report bill.
     */
    public static String getCadProcessReport() {
        return ResManager.loadKDString("委外工序汇报单", "MultiLanguageConstants_9", "macc-cad-common");
    }
}
