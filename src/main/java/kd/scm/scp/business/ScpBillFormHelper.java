/*
 * Builds UI objects shared by bill forms. The first is a modal show parameter that opens the
 * draft-bill confirmation page with the caller's custom parameters and close callback. The second
 * is a list of cell styles that paints one fixed background colour on every chosen field of every
 * chosen entry row. Both methods hold no state and only assemble objects; the caller shows the
 * form or applies the styles.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * @Description 单据界面通用方法：暂存单据确认页、分录标色
 */
public final class ScpBillFormHelper {

    /** 暂存出库单确认页，选择进入编辑时返回 "enter" */
    private static final String DRAFT_BILL_CONFIRM = "scp_draftbillconfirm";

    /**
     * The single background colour used by assmbleCellStyle for every styled cell, whatever the
     * row or field.
     */
    private static final String BACK_COLOR = "#FFFACD";

    private ScpBillFormHelper() {
    }

    /**
     * 组装暂存单据确认页的打开参数
     *
     * @param customParams 自定义参数：message 提示信息，param 来源标识
     * @param closeCallBack 关闭回调
     * @return 模态打开的确认页参数
     */
    public static FormShowParameter assembleDraftBillConfirm(Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DRAFT_BILL_CONFIRM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caller's custom parameters are copied in after the form id and show type are set, so
        // a key the caller passes overwrites one of the same name already present.
        parameter.getCustomParams().putAll(customParams);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * 组装分录单元格的标色样式，每行每个字段一个样式
     *
     * @param rows 行索引
     * @param fieldKeys 字段标识
     * @return 样式列表
     */
    public static ArrayList<CellStyle> assmbleCellStyle(Set<Integer> rows, String[] fieldKeys) {
        // One style per cell, so the capacity is rows × fields; for example, 3 rows and 2 field
        // keys give 6 styles. An empty set or array yields an empty list.
        ArrayList<CellStyle> styles = new ArrayList<>(rows.size() * fieldKeys.length);
        for (Integer row : rows) {
            for (String fieldKey : fieldKeys) {
                CellStyle style = new CellStyle();
                style.setRow(row);
                style.setFieldKey(fieldKey);
                style.setBackColor(BACK_COLOR);
                styles.add(style);
            }
        }
        return styles;
    }
}
