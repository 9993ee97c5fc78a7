/*
 * Matches a logistics supplier to a waybill number: when logbillno changes to a value longer than
 * five characters, ScpLogSupplierHelper looks up a supplier id and writes it into logsupplier on
 * the same row. A KDException from the lookup is shown as a tip notification instead.
 */
package kd.scm.scp.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.scp.business.ScpLogSupplierHelper;

/**
 * @Description 通用物流信息匹配插件；根据运单号匹配物流公司
 */
public final class ScpGenericLogisticsInfoAutoMatchNumberPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case "logbillno":
                // Only the first change in the change set is used; its row index also targets the
                // logsupplier write.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue != null && newValue.toString().length() > 5) {
                    try {
                        Long supplierComInfo = ScpLogSupplierHelper.assembleLogisticsSupplierInfo(newValue.toString());
                        // A null lookup result leaves logsupplier unchanged.
                        if (supplierComInfo != null) {
                            //根据运单号匹配物流商
                            this.getModel().setValue("logsupplier", supplierComInfo, e.getChangeSet()[0].getRowIndex());
                        }
                    } catch (KDException exception) {
                        //匹配失败时提示异常信息
                        this.getView().showTipNotification(exception.getMessage(), Integer.parseInt("8000"));
                    } 
                }
                break;
            default:
                break;
        }
    }
}
