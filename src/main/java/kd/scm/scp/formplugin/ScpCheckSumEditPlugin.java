/*
 * Keeps the summary entry "summentryentity" of a checking bill in step with a summary plan.
 * updateSummaryPlan clears "summaryplan", lets PurSummaryConfigUtils pick the default plan, then
 * rebuilds the summary rows from "entryentity1". It runs on bind, when tab "tabpageapsum" is
 * selected, and when the modal "summaryconfig" form closes reporting success. Editing
 * "summaryplan" directly rebuilds the rows without resetting the plan. On bind and before close,
 * the check status of the plan and summary entry is closed. An ecommerce flag, derived from
 * "checksource", goes both to the config form and to the default-plan lookup.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.PurSummaryConfigUtils;

/**
 * 对账单编辑插件
 *
 */
public final class ScpCheckSumEditPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * 绑定数据监听
     *
     * @param e 绑定事件参数
     */
    @Override
    public void afterBindData(final EventObject e) {
        // The plan and summary rows are rewritten first; closeCheckStatus runs only after that, so
        // it sees the rewritten values.
        super.afterBindData(e);
        final IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.updateSummaryPlan(view, dataEntity);
        //重新关闭状态
        PurSummaryConfigUtils.closeCheckStatus(dataEntity, "summaryplan", "summentryentity");
    }

    /**
     * 注册页面事件
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The tab listener is only added when the form has a "tabap" control; the click listener
        // on "summaryconfig" is added either way.
        Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        this.addClickListeners("summaryconfig");
    }

    /**
     * 操作后处理事件
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "summaryconfig":
                //获取数据实体
                DynamicObject dataEntity = this.getModel()
                        .getDataEntity(true);
                //配置汇总方案
                FormShowParameter showParameter = new FormShowParameter();
                // Opens "pur_summary_create" as a modal form and passes the source bill
                // "scp_check", its entry "entryentity1" and the ecommerce flag. The close callback
                // carries the action id "summaryconfig", which closedCallBack matches.
                showParameter.setFormId("pur_summary_create");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                //传递源单标识
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("sourcebill", "scp_check");
                paramMap.put("sourcebillentrykey", "entryentity1");
                String ecommerce = isEcommerce(dataEntity);
                paramMap.put("ecommerce", ecommerce);
                showParameter.setCustomParams(paramMap);
                showParameter.setCloseCallBack(new CloseCallBack(this.getClass()
                        .getName(), "summaryconfig"));
                //打开汇总方案
                this.getView()
                        .showForm(showParameter);
                break;
            default: break;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is matched ignoring case. The plan is recomputed only when the form
        // returns a Map whose "success" value is Boolean true. A null return, or a missing or
        // false "success", leaves the summary as it was.
        if ("summaryconfig".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                Object success = map.get("success");
                if (success != null && (Boolean) success) {
                    //更新汇总方案
                    final IFormView view = this.getView();
                    DynamicObject dataEntity = this.getModel()
                            .getDataEntity(true);
                    this.updateSummaryPlan(view, dataEntity);
                }
            }
        }
    }

    /**
     * 判断是否是电商
     */
    private String isEcommerce(DynamicObject dataEntity) {
        // Maps "checksource" to a string flag: "3" gives "1", and any other value, null included,
        // gives "0". For example, a source of "2" gives "0".
        String checksource = dataEntity.getString("checksource");
        String ecommerce = "0";
        if ("3".equals(checksource)) {
            ecommerce = "1";
        }
        return ecommerce;
    }

    /**
     * 判断是否是电商
     */
    private Boolean isEcommerceBool(DynamicObject dataEntity) {
        // Turns the "0"/"1" flag into the Boolean that initSummaryPlan expects.
        Boolean ecommerce = false;
        String isEcommerce = this.isEcommerce(dataEntity);
        if ("1".equals(isEcommerce)) {
            ecommerce = true;
        }
        return ecommerce;
    }

    /**
     * 属性值变更事件
     *
     * @param e 属性值变更事件
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        // Only a change to "summaryplan" triggers a rebuild. The plan the user picked is kept,
        // unlike updateSummaryPlan, which resets it to the default.
        switch (propertyName) {
            case "summaryplan":
                this.summEntryEntityCal(view, dataEntity);
                break;
            default: break;
        }
    }

    /**
     * tabSelected方法
     *
     * @param tabSelectEvent tabSelectEvent
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        String tabKey = tabSelectEvent.getTabKey();
        // Every switch to the summary tab resets the plan to the default and rebuilds the rows, so
        // a plan picked earlier on this form is replaced.
        switch (tabKey) {
            case "tabpageapsum":
                this.updateSummaryPlan(view, dataEntity);
                break;
            default: break;
        }
    }

    /**
     * 关闭前事件
     *
     * @param e 关闭事件参数
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Closes the check status of the plan and summary entry each time the form is about to
        // close.
        super.beforeClosed(e);
        DynamicObject dyo = this.getModel()
                .getDataEntity(true);
        //关闭状态
        PurSummaryConfigUtils.closeCheckStatus(dyo, "summaryplan", "summentryentity");
    }

    /**
     * 取汇总方案
     *
     * @param view
     * @param dataEntity
     */
    private void updateSummaryPlan(final IFormView view, final DynamicObject dataEntity) {
        //电商判断逻辑
        Boolean ecommerce = isEcommerceBool(dataEntity);
        //自动设置汇总方案
        /*
         * 先清空汇总方案，再取系统默认方案。
         */
        view.getModel()
                .getDataEntity()
                .set("summaryplan", null);
        // The plan was set to null just before this call, so the default plan is chosen fresh
        // rather than the old value being kept. The rows are then rebuilt for whatever plan
        // results.
        PurSummaryConfigUtils.initSummaryPlan(view, "scp_check", "entryentity1", "summaryplan", ecommerce);
        //初始化汇总分录数据
        this.summEntryEntityCal(view, dataEntity);
    }

    /**
     * 汇总计算
     */
    private void summEntryEntityCal(final IFormView view, final DynamicObject dataEntity) {
        // If the plan is null or empty, this returns before the clear step, so the summary entry
        // keeps its previous rows and the view is not refreshed.
        Object summaryplan = dataEntity.getString("summaryplan");
        if (summaryplan == null || "".equals(summaryplan)) {
            return;
        }
        // The three-argument overload clears "summentryentity" and refills it from "entryentity1".
        // It uses the plan's dimension fields and sum fields, with column visibility set first.
        // The grid refresh is sent only after the rows are rebuilt.
        this.summEntryEntityCal(dataEntity, view, summaryplan);
        //提交数据更新页面
        view.updateView("summentryentity");
    }

    /**
     * 汇总分录计算
     *
     * @param dataEntity
     * @param view
     * @param summaryplan
     */
    private void summEntryEntityCal(final DynamicObject dataEntity, final IFormView view, final Object summaryplan) {
        //汇总维度
        List<String> summarydimensionList = new ArrayList<>(8);
        //求和维度
        List<String> summaryfieldList = new ArrayList<>(8);
        //获取汇总方案配置项
        PurSummaryConfigUtils.getPurSummaryConfig(summaryplan, summarydimensionList, summaryfieldList);
        //源分录数据
        DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("entryentity1");
        //目标汇总分录数据
        DynamicObjectCollection summentryentity = dataEntity.getDynamicObjectCollection("summentryentity");
        //清除之前数据
        summentryentity.clear();
        //设置汇总分录可见性
        PurSummaryConfigUtils.setVisiable(view, summarydimensionList, summaryfieldList, "scp_check", "summentryentity",
                "summ");
        // 取汇总数据
        PurSummaryConfigUtils.calSummaryData(summentryentity, summarydimensionList, summaryfieldList, materialentrys,
                "summ");
    }
}
