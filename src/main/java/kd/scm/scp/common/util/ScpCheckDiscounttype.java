/*
 * Validates a unit price typed into a row against the row's discount type and value, and rolls the
 * field back when the price is not allowed.
 */
package kd.scm.scp.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.scm.common.util.CommonUtil;

/**
 * @Description 手工改价是否符合行的折扣设置
 */
public final class ScpCheckDiscounttype {

    /** 折扣方式：单位折扣额（折扣值为每单位的折扣金额） */
    private static final String DISCOUNT_UNIT_AMOUNT = "B";

    private ScpCheckDiscounttype() {
    }

    /**
     * 单价为空或为负，或按单位折扣额折扣后为负时不允许修改：提示并恢复原值
     *
     * @return true 允许并重算，false 已恢复原值
     */
    public static boolean checkIsCompliance(IFormView view, String fieldKey, Object newValue, Object oldValue,
        String suffix, int rowIndex) {
        // suffix selects the entry and its discounttype and dctrate fields, so one method serves
        // several entries.
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity" + suffix, rowIndex);
        String message = null;
        // A null or negative price is rejected whatever the discount type; zero passes this check.
        if (newValue == null || CommonUtil.getBigDecimalPro(newValue).signum() < 0) {
            message = ResManager.loadKDString("第{0}行：单价不能为空或小于0。", "ScpCheckDiscounttype_0",
                "scm-scp-formplugin", String.valueOf(rowIndex + 1));
        } else if (DISCOUNT_UNIT_AMOUNT.equals(row.getString("discounttype" + suffix))) {
            BigDecimal discount = row.getBigDecimal("dctrate" + suffix);
            // Under the unit-amount type dctrate is a per-unit amount, so a price below it is
            // rejected, e.g. discount 5 rejects a price of 4 and accepts 5.
            if (CommonUtil.getBigDecimalPro(newValue).compareTo(discount) < 0) {
                message = ResManager.loadKDString("第{0}行：单价不能小于单位折扣额。", "ScpCheckDiscounttype_1",
                    "scm-scp-formplugin", String.valueOf(rowIndex + 1));
            }
        }
        if (message == null) {
            return true;
        }
        view.showTipNotification(message);
        // The old value is written back into the edited field on the same row, so the model does
        // not keep the rejected price.
        view.getModel().setValue(fieldKey, oldValue, rowIndex);
        return false;
    }
}
