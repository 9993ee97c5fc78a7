// Replacement for the shared supply-chain library (kd.scm.common): saves edited bills.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}
