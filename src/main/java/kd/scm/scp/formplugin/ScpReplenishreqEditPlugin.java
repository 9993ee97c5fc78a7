/*
 * Builds a replenishment request bill from the list of maps passed in the form's custom parameter
 * "data", and keeps its entry quantities consistent while the user edits them. On a new bill it
 * collects every material and unit id first. It then loads materials, purchase info and units in
 * three batch queries and copies the header fields from the first map. Finally it clears the entry
 * and creates all rows in one batch through a TableValueSetter. Quantity conversions here and in
 * propertyChanged go through the shared ScpVMIPanelService, and after a successful submit or
 * unaudit the bill is reloaded from storage.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

public class ScpReplenishreqEditPlugin extends AbstractBillPlugIn {
	
	/**
	 * Shared converter: getDesQtyConv takes a material id, a source unit, a quantity and a target
	 * unit and returns the quantity in the target unit.
	 */
	private ScpVMIPanelService scpVMIPanelService=new ScpVMIPanelService();
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		// The list must hold at least one map, because the header values are read from element 0.
		// Each map carries material, unit, qty and invorg, plus an optional auxpty.
		List<Object> dataList = (List<Object>) param.get("data");
		
		//循环取出所有物料id和单位id
		Set<Long> materialIdSet=new HashSet<Long>(1024);
		Set<Long> unitIdSet=new HashSet<Long>(1024);
		// Because ids are parsed from toString, material and unit may arrive as numbers or numeric
		// strings. A value that is null or not numeric throws.
		for(Object data:dataList){
			Map<String, Object> dataMap = (Map<String, Object>)data;
			Object material = dataMap.get("material");
			Object unit = dataMap.get("unit");
			unitIdSet.add(Long.parseLong(unit.toString()));
			materialIdSet.add(Long.parseLong(material.toString()));
		}
		
		//获取所有物料信息
		QFilter qFilter=new QFilter("id","in",materialIdSet);
		DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material","modelnum,number,name,baseunit.number",qFilter.toArray());
		Map<String,DynamicObject> materialMap=new HashMap<String,DynamicObject>(1024);
		for(DynamicObject material:materials){
			// The map is keyed by the id as a string, so the lookups by material.toString() in the
			// row loop find the entry.
			materialMap.put(material.getString("id"), material);
		}
		
		//获取物料采购信息
		qFilter=new QFilter("masterid","in",materialIdSet);
		DynamicObject[] materialsPurchase = BusinessDataServiceHelper.load("bd_materialpurchaseinfo", "masterid,purchaseunit.number",qFilter.toArray());
		Map<String,DynamicObject> materialsPurchaseMap=new HashMap<String,DynamicObject>(1024);
		for(DynamicObject materialpur:materialsPurchase){
			// The map is keyed by the master material's id. A material with no purchase info gets
			// null here and takes the else branch below.
			materialsPurchaseMap.put(materialpur.getDynamicObject("masterid").getString("id"), materialpur);
		}
		
		
		//获取单位缓存
		qFilter = new QFilter("id", "in", unitIdSet);
		Map<Object, DynamicObject> unitMap=BusinessDataServiceHelper.loadFromCache("bd_measureunits", "id,name,number",qFilter.toArray());
		
		
		model.setValue("org", ((Map<String, Object>) dataList.get(0)).get("org"));
		RequestContext.get();
		model.setValue("bizpartner", ((Map<String, Object>) dataList.get(0)).get("bizpartner"));
		model.setValue("supplier", ((Map<String, Object>) dataList.get(0)).get("supplier"));	
		
		// Existing entry rows are removed first, so the batch below starts at row 0 and the
		// indexes in vs line up with the rows it creates.
		this.getModel().deleteEntryData("entryentity");
		// Values are staged by field and row index i, and nothing reaches the model until
		// batchCreateNewEntryRow.
		TableValueSetter vs = new TableValueSetter();
		
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> dataMap = (Map<String, Object>) dataList.get(i);
			Object material = dataMap.get("material");
			Object invorg = dataMap.get("invorg");
			Object auxpty = dataMap.get("auxpty");
			Object unit = dataMap.get("unit");
			Object qty = dataMap.get("qty");
			DynamicObject unitDyn = unitMap.get(unit);
			
			materialIdSet.add(Long.parseLong(material.toString()));
			DynamicObject materialDyn = materialMap.get(material.toString());
			DynamicObject materialsPur = materialsPurchaseMap.get(materialDyn.getString("id"));
			
			// The delivery date is tomorrow relative to the server's current time.
			Date date = DateUtil.addDays(TimeServiceHelper.getCurrentSystemTime(), 1);
			// The incoming unit is the default. It is overwritten by the purchase unit when
			// purchase info exists.
			vs.set("unit", unit,i);
			
			if(null!=materialsPur){
				DynamicObject purchaseunit = materialsPur.getDynamicObject("purchaseunit");
				vs.set("unit", purchaseunit,i);
				vs.set("unit_id", purchaseunit.getPkValue(),i);
				
				DynamicObject baseUnitDyn = materialMap.get(material.toString()).getDynamicObject("baseunit");
				vs.set("baseunit", baseUnitDyn,i);
				vs.set("baseunit_id", baseUnitDyn.getPkValue(),i);
				// Converts incoming unit to base unit, then base unit to purchase unit. For
				// example, 2 boxes of 12 give baseqty 24, and with a purchase unit of 6 pieces qty
				// becomes 4.
				BigDecimal baseqty=scpVMIPanelService.getDesQtyConv(Long.parseLong(material.toString()), unitDyn, new BigDecimal(qty.toString()), baseUnitDyn);
				vs.set("baseqty", baseqty,i);
				
				BigDecimal purQty = scpVMIPanelService.getDesQtyConv(Long.parseLong(material.toString()), baseUnitDyn, baseqty, purchaseunit);
				vs.set("qty", purQty,i);
				vs.set("confirmqty", purQty,i);
				vs.set("deliverdate", date,i);
			} else {
				// Without purchase info the row keeps the incoming unit and quantity.
				DynamicObject baseUnitDyn = materialDyn.getDynamicObject("baseunit");
				vs.set("baseunit", baseUnitDyn,i);
				vs.set("baseunit_id", baseUnitDyn.getPkValue(),i);
				BigDecimal inQty = new BigDecimal(qty.toString());
				vs.set("baseqty", scpVMIPanelService.getDesQtyConv(Long.parseLong(material.toString()), unitDyn, inQty, baseUnitDyn),i);
				vs.set("qty", inQty,i);
				vs.set("confirmqty", inQty,i);
				vs.set("deliverdate", date,i);
			}
			
			vs.set("material", materialDyn,i);
			vs.set("material_id", materialDyn.getPkValue(),i);
			String materialName = materialDyn.getString("name");
			vs.set("materialname", materialName,i);
			vs.set("invorg_id", invorg,i);
			// An auxiliary property is set only when it is present and not an empty string.
			// Otherwise the field keeps its default.
			if (null != auxpty && !"".equals(auxpty)) {
				vs.set("auxpty_id", auxpty,i);
			}
		}
		
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	
		String name = e.getProperty().getName();
		IDataModel dataModel = this.getModel();
		// When a material is picked or changed, its name is copied into materialname on each
		// changed row. A cleared material leaves the old name in place.
		if (name.equals("material")) {
			for (ChangeData changeData : e.getChangeSet()) {
				int rowIndex = changeData.getRowIndex();
				Object value = dataModel.getValue(name, rowIndex);
				if (null != value) {
					DynamicObject material = (DynamicObject)value;
					String materialName = material.getString("name");
					dataModel.setValue("materialname", materialName, rowIndex);
				}
			}
		}
		if (name.equals("qty")) {
			for (ChangeData changeData : e.getChangeSet()) {
				int rowIndex = changeData.getRowIndex();
				Object value= dataModel.getValue(name, rowIndex);
				if (null != value) {
					BigDecimal qty = new BigDecimal(value.toString());
					// Editing qty resets confirmqty to the same value and recomputes baseqty from the
					// row's unit once the row has a material.
					dataModel.setValue("confirmqty", qty, rowIndex);
				
					DynamicObject material = (DynamicObject)dataModel.getValue("material", rowIndex);
					DynamicObject unit = (DynamicObject)dataModel.getValue("unit", rowIndex);
					DynamicObject baseunit = (DynamicObject)dataModel.getValue("baseunit", rowIndex);
					if (material != null) {
						// The typed qty is converted from the row's unit to its base unit. For
						// example, 3 in a unit worth 10 base units stores baseqty 30.
						BigDecimal baseqty=scpVMIPanelService.getDesQtyConv(material.getLong("id"), unit, qty, baseunit);
						dataModel.setValue("baseqty", baseqty, rowIndex);//转换为基本单位
					}
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// The reload runs only for these two operations, and only when they succeed. A failed
		// operation keeps the unsaved view as it is.
		if(("submit".equals(operateKey) || "unaudit".equals(operateKey)) && e.getOperationResult().isSuccess()){
			BillModel model = (BillModel) this.getModel();
			Object pKValue = model.getPKValue();
			// Reloads after a successful submit or unaudit so status, auditor, audit date and entries
			// show the stored values.
			model.load(pKValue);
			// Each refreshed control is redrawn from the freshly loaded model.
			this.getView().updateView("billstatus");
			this.getView().updateView("auditor");
			this.getView().updateView("auditdate");
			this.getView().updateView("entryentity");
			
		}
	}
}
