// Replacement for the shared supply-chain library (kd.scm.common): records an exception as a warning.
package kd.scm.common.store;

import kd.bos.logging.LogFactory;

public class SRMStoreExceptionTraceHelper {

    public static void saveWarnData(Throwable e) {
        LogFactory.getLog(SRMStoreExceptionTraceHelper.class).warn(e);
    }
}
