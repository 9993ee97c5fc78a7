/*
 * List plugin for sales out-stock bills. It adds the business-person filter and excludes rows
 * whose tarbilltype is "2". It also forces submit to run in batches of one, and it blocks revoking
 * several bills at once when purchase-order auto-receive is on. Revoke itself runs through
 * ScpBillRevokeHelper in itemClick, which then shows the result and refreshes the list.
 */
package kd.scm.scp.formplugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

public final class ScpSaloutStockListPlugin extends ScpCoreListPlugin {

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		
		String key = e.getItemKey();
		
		// Selected keys are taken from the list control with key "billlistap".
		BillList list = this.getView().getControl("billlistap");
        // 选中的ID
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        // 启用自动收货时不允许批量撤销发货
        if (pks != null && pks.length > 1 && getIsAutoReceive() && "bar_revoke".equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("采购方已启动自动收货功能，不允许批量撤销发货，请选择一张单进行操作。",
                    "ScpSaloutStockListPlugin_1", "scm-scp-formplugin", new Object[0]));
            // Cancelling here stops the click before itemClick runs, so no revoke is attempted. A
            // single selected bill still passes through.
            e.setCancel(true);
            return;
        }
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		
		if("submit".equals(operateKey)) {
			// With a batch size of 1, each selected bill is submitted in its own batch.
			formOperate.getOption().setVariableValue("batchop_batchsize",
					String.valueOf(1));
		}
	}
	
	/**
	 * 界面自定义按钮事件
	 * 
	 * @param evt
	 *            点击对应对象
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("bar_revoke".equals(key)) {
			IListView listView = (IListView) this.getView();
			String entityNumber = listView.getBillFormId();
			Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();

			OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues,
					entityNumber);
			// A null result means nothing is shown and the list is not refreshed.
			if (operationResult != null) {
				listView.showOperationResult(operationResult);
				listView.invokeOperation("refresh");
			}
		}
	}
	
	@Override
	public void setFilter(final SetFilterEvent e) {
		super.setFilter(e);
		final List<QFilter> filterArrayList = e.getQFilters();
		filterArrayList.addAll(ScpBillOfBizPersonFilter.salOutStockFilter());
		
		// This condition is added on top of the person filter and removes rows whose target bill
		// type is "2".
		QFilter qf = new QFilter("tarbilltype", "<>","2");
		filterArrayList.add(qf);
	}
	
	 private static Boolean getIsAutoReceive()
	    {
	        // 采购订单自动收货
	        Object isAutoReceive = ParamUtil.getParamObj("eae607fb000143ac", "isautoreceive");
	        if (isAutoReceive != null)
	        {
	            return Boolean.valueOf(String.valueOf(isAutoReceive));
	        }
	        return false;
	    }
}
