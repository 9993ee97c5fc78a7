// Replacement for the shared supply-chain library (kd.scm.common): price/amount calculator working through the form model.
package kd.scm.common.util.calmodel;

import kd.bos.entity.datamodel.IDataModel;

public interface ICalModel {

    void proChanged(IDataModel model, String entryKey, String propertyName, String suffix, int rowIndex);

    void calSum(IDataModel model, String entryKey);
}
