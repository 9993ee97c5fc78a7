/*
 * Serves as the shared edit-page plugin for supplier-side bills. It activates the status tab after
 * bind and after state-changing operations, stamps creator or modifier data before operations, and
 * opens log-query and log-input forms after them. It adds a business-partner filter to the
 * supplier and contacter pickers. It opens the purchase order named in a clicked entry hyperlink.
 * For "scp_saloutstock" and "scp_receive", field changes trigger row recalculation and a totals
 * recalculation. Subclasses supply the tab prefix through getStatusTabVal and can change the
 * watched entry through setEntryKey.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;

/**
 * 单据核心编辑页面插件类
 */
public class ScpCoreBillEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * Changes to these fields leave propertyChanged at once. They cause no row selection,
	 * recalculation, totals or view refresh.
	 */
	private static final Set<String> NO_CHANGE_FIELDS =
			Stream.of("suplot", "note").collect(Collectors.toCollection(HashSet::new));
	
	//验收单、出库单分录上字段改变时重新计算
	private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
	
	/**
	 * Only propertyChanged reads this key. afterBindData, hyperLinkClick and the qty/date view
	 * refresh name "materialentry" directly.
	 */
	private String entryKey = "materialentry";

	public String getEntryKey() {
		return entryKey;
	}
	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}
	
	@Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);

    }
	
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // The tab key is getStatusTabVal() plus "tab". With the base "" this is "tab", so
        // subclasses override getStatusTabVal to pick the tab that matches their status.
        super.afterBindData(e);
        //激活tab
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
        // With no currency, the column precision is left as it is. A currency value that is not a
        // DynamicObject falls back to 4 decimals in setDiscountRateScale.
        Object curr = this.getModel().getValue("curr");
        if(curr != null) {
        	setDiscountRateScale(curr, "materialentry", "taxrate");
        	setDiscountRateScale(curr, "materialentry", "dctrate");
        }
    }
    
    protected String getStatusTabVal() {
        return "";
    }

    /**
     * 操作前设置创建人、修改人等信息
     *
     * @param e 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String userId = RequestContext.get().getUserId();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The operation key is read from the event source, which must be an AbstractOperate. "new"
        // stamps the creator, "modify" stamps the modifier and the current time, and "delete"
        // clears the model's data-changed flag.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "new":
                model.setValue("creator", userId);
                break;
            case "modify":
                model.setValue("modifier", userId);
                model.setValue("modifytime", TimeServiceHelper.now());
                break;
            case "delete":
                model.setDataChanged(false);
                break;
			default:
				break;
        }
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Follow-up actions run only when an operation result exists and reports success.
		if (null != afterDoOperationEventArgs.getOperationResult()
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String entityId = this.getView().getEntityId();
			switch (operateKey) {
				// 激活对应的tab
				case "confirm":
				case "reject":
				case "agreeorder":
				case "unconfirm":
					// After a status change, the status tab is activated again so it matches the
					// bill's new state.
					BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
					break;
				case "logquery":
					// For "scp_invoice" nothing is opened here.
					if(entityId.equals("scp_invoice")) {
						return;
					}
					// 重写流程查询操作逻辑，传递不同数据
					IDataModel dataModel = this.getModel();
					Map<String, Object> customFilter = new HashMap<>(16);
					Object pkvalue = dataModel.getDataEntity().getPkValue();
					// This is the bill's entity type name, not an entry key. It is passed as
					// "ENTRY_KEY" so the log form knows which bill type to query.
					String entrykey = dataModel.getDataEntity().getDataEntityType().getName();
					customFilter.put("pkidcoll", new Object[] { pkvalue });
					customFilter.put("ENTRY_KEY", entrykey);
					FormShowParameter param = null;
					customFilter.put("isFromSupplier", Boolean.TRUE);
					if ("scp_order".equals(entrykey)) {
						// For purchase orders, the bill-flow tracker finds downstream bills of
						// this order. The ids of "scp_saloutstock" targets are added so the query
						// can show related outbound bills. If there are none, that value is null.
						Map<String, HashSet<Long>> tBills = BFTrackerServiceHelper
								.findTargetBills("scp_order", new Long[] { (Long) pkvalue });
						if (tBills != null && tBills.size() > 0) {
							Set<Long> outStockids = tBills.get("scp_saloutstock");
							customFilter.put("orderfindstockid", outStockids);
							customFilter.put("orderfindstockentrykey", "scp_saloutstock");
						}
					}
					// The log query opens in a new main tab, with "isFromSupplier" always set to
					// true.
					param = BillFormUtil.assembleShowDynamicFormParam("scp_logquery", customFilter, null,
							ShowType.MainNewTabPage);
					this.getView().showForm(param);
					break;
				case "inputdellog":
					if(entityId.equals("scp_invoice")) {
						return;
					}
					// 重写流程输入日志逻辑，传递不同数据
					IDataModel dataModelInput = this.getModel();
					Map<String, Object> customFilterInput = new HashMap<>(16);
					customFilterInput.put("pkidcoll", new Object[] { dataModelInput.getDataEntity().getPkValue() });
					customFilterInput.put("ENTRY_KEY", dataModelInput.getDataEntity().getDataEntityType().getName());
					FormShowParameter paramInput = null;
					// The log-input form opens non-modally with action id "scp_loginfo". When it
					// closes, closedCallBack refreshes the bill.
					paramInput = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilterInput,
							new CloseCallBack(this, "scp_loginfo"), ShowType.NonModal);
					this.getView().showForm(paramInput);
					break;
				default:
					break;
			}
		}

	}

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the log-input form triggers a refresh; any other callback does nothing beyond
        // super.
        if (evt.getActionId().equals("scp_loginfo")) {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Supplier and contacter pickers share beforeF7Select. Hyperlinks in the "materialentry"
        // grid go to hyperLinkClick.
        BasedataEdit supplier = this.getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit contacter = this.getControl("contacter");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this::beforeF7Select);
        }
        EntryGrid materialSumGrid = this.getView().getControl("materialentry");
        if (materialSumGrid != null) {
            materialSumGrid.addHyperClickListener(this);
        }
    }

    /**
     * 属性监听
     *
     * @param e 属性值变更事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (NO_CHANGE_FIELDS.contains(propertyName)) {
            return;
        }
        IDataModel model = this.getModel();
        int currentRowIndex=0;
        String entityKey = this.getView().getEntityId();
        // Each change in the change set is handled in turn. currentRowIndex keeps the current row
        // of the last change that belongs to entryKey, and stays 0 if none does.
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject dataEntity = changeData.getDataEntity();
            String entryEntity = dataEntity.getDataEntityType().getName();
            if (entryKey.equals(entryEntity)) {
                currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
                //出库单以外的单据，选中发生变化的分录行
                String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
                // For bills other than "scp_saloutstock", the changed row is selected when it
                // differs from the current row. A negative index means a header field, and no row
                // is selected.
                if (!"scp_saloutstock".equals(entityName)) {
                    if(rowIndex>=0&&currentRowIndex!=rowIndex){
                        //选中分录
                        EntryGrid grid=this.getControl(entryKey);
                        grid.selectRows(rowIndex,true);
                    }
                }
            }
            IDataEntityProperty property = e.getProperty();
            // For a property under a flex entity type, the whole method returns. Remaining
            // changes, totals and the view refresh are all skipped.
            if (property.getParent() != null && property.getParent() instanceof FlexEntityType) {
                return;
            }
            Object modelValue = model.getValue(propertyName, rowIndex);
            // For outbound and receipt bills, each changed row is recalculated on the full data
            // entity for the changed field.
            if (entityKey.equals("scp_saloutstock")||entityKey.equals("scp_receive")) {
                //出库单或验收单，字段发生改变，重新计算
                iCalDynamic.proChanged(this.getModel().getDataEntity(true), entryKey, propertyName, rowIndex);
            }
            switch (propertyName) {
                case "supplier":
                    // The supplier and material handlers run only when the new value is a
                    // DynamicObject, so clearing the field triggers neither.
                    if (modelValue instanceof DynamicObject) {
                        SupplierChangeUtil.supplierChangeBill(model.getDataEntity(), (DynamicObject) modelValue);
                    }
                    break;
                case "material":
                    if (modelValue instanceof DynamicObject) {
                        MaterialUtil.materialChanged(this.getModel().getDataEntity(true), rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
        // Totals are recalculated once after the loop, not once per change.
        ICalModel iCalModel = new CalModelFactory().createCal();
        if (entityKey.equals("scp_saloutstock")||entityKey.equals("scp_receive")) {
        	iCalModel.calSum(this.getModel(), entryKey);
        }
        // Check and invoice bills skip this refresh. Elsewhere, a qty or date change refreshes
        // only the currentRowIndex row of "materialentry", which is row 0 when no change came from
        // entryKey.
        if(!entityKey.equals("scp_check") && !entityKey.equals("scp_invoice")) {
        	// 当这些属性发生改变时，需要更新界面视图
        	if ("qty".equals(propertyName) || "proddate".equals(propertyName) || "duedate".equals(propertyName)) {
        		this.getView().updateView("materialentry", currentRowIndex);
        	}
        }
    }

    /**
     * 分录超链接点击事件
     *
     * @param hyperLinkClickEvent 超链接点击事件参数
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
        // The clicked cell's text is taken as a purchase order number. The order is looked up by
        // "billno" and opened read-only in a new tab; if no order matches, nothing happens.
        String orderBillNo = rowEntity.getString(fieldName);
        Map<String, Object> uniqueMap = new HashMap<>(16);
        uniqueMap.put("billno", orderBillNo);
        DynamicObject dynamicObject = ORMUtil.querySingleByPro("scp_order", "id,billno", uniqueMap);
        if (dynamicObject != null) {
            BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("scp_order",
                    ShowType.MainNewTabPage, OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
            this.getView().showForm(showParam);
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Supplier and contacter pickers both get the same business-partner filter appended to the
        // list's filters.
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "supplier":
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                    .getListFilterParameter().getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
                break;
            case "contacter":
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                    .getListFilterParameter().getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
                break;
            default:
                break;
        }
    }

    /**
     * 按币别的单价精度设置分录字段的精度，默认4位
     * @param newValue
     * @param entryKey
     * @param fieldKey
     */
	protected void setDiscountRateScale(Object newValue, String entryKey, String fieldKey) {
		// With no currency object, 4 decimals are used. Otherwise the currency's "priceprecision"
		// is used; for example, 2 sets the column to 2 decimals. The scale is pushed to the client
		// as the column editor property "sc".
		int pricePrecision = 4;
		if (newValue instanceof DynamicObject) {
			DynamicObject settleCurrency = (DynamicObject) newValue;
			pricePrecision = settleCurrency.getInt("priceprecision");
		}
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", fieldKey, "sc", pricePrecision);
	}
	
	
	/**
	 *  设置赠品分录的指定字段为不可编辑
	 *  ispresentProp：是否赠品，entryprop：不可编辑的字段数组 
	 * @param entry
	 * @param ispresentProp
	 * @param entryprop
	 */
	public void setIsPersentUnable(String entry, String ispresentProp, String... entryprop) {
		// Only rows whose present flag is true have the listed fields disabled. Rows with the flag
		// false are not re-enabled, so fields disabled earlier stay disabled.
		DynamicObjectCollection cols = this.getModel().getEntryEntity(entry);
		for(int i=0;i<cols.size();i++) {
			DynamicObject dy = cols.get(i);
			boolean ispresent = dy.getBoolean(ispresentProp);
			//只有赠品是不可编辑的
			if(ispresent) {
				this.getView().setEnable(false, i, entryprop);
			}
		}
	}

}
