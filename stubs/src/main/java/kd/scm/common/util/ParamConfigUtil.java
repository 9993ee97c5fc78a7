// Replacement for the shared supply-chain library (kd.scm.common): key/value parameter configuration (scm_paramsetting records of app "paramconfig").
package kd.scm.common.util;

public class ParamConfigUtil {

    public static boolean getCacheBooleanParamConfig(String key) {
        return "true".equalsIgnoreCase(ParamUtil.value("paramconfig", key, null));
    }
}
