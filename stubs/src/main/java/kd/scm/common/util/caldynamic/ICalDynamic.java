// Replacement for the shared supply-chain library (kd.scm.common): price/amount calculator working on data objects.
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICalDynamic {

    void proChanged(DynamicObject bill, String entryKey, String propertyName, int rowIndex);

    void calSum(DynamicObject bill, String entryKey);
}
