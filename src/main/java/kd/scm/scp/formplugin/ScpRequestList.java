/*
 * List plugin for supply-side requests (scp_request). It narrows the list with the business-person
 * request filter and shows the "tblagree" control only when every selected request comes from the
 * own platform.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

public class ScpRequestList extends ScpCoreListPlugin
{

    public void initialize()
    {
        super.initialize();
    }

    public void registerListener(EventObject e)
    {
        super.registerListener(e);
    }

	 @Override
		public void setFilter(SetFilterEvent e) {
			 super.setFilter(e);
			 List<QFilter> filterArrayList = e.getQFilters();
			 // The person-based request filters are added after the base class's filters, so both
			 // apply.
			 filterArrayList.addAll(ScpBillOfBizPersonFilter.requestFilter());
		}
	public void listRowClick(ListRowClickEvent evt) {
		// 选中行执行操作
		Object[] primaryKeyValues = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		if(primaryKeyValues != null) {
		//除本平台以外的单据在列表隐藏协议价格；
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("scp_request",
																						"id,platform",
																						new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
		// The flag stays true only while each selected row's platform equals the self-platform
		// value. The first row from any other platform hides the control and ends the loop.
		boolean visible = true;
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			if (dynamicObject == null) {
				continue;
			}
			String platform = dynamicObject.getString("platform");
			if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
				visible = false;
				break;
			}
			}
			getView().setVisible(visible, "tblagree");
			return;
		}else {			
			
			// When no keys come back from the selection, the control is shown.
			getView().setVisible(Boolean.TRUE, "tblagree");
		}

	}
}
