// Replacement for the shared supply-chain library (kd.scm.common): application parameters, read from the store's scm_paramsetting records.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {

    public static Object getParamObj(String appId, String key) {
        return value(appId, key, null);
    }

    public static Boolean getBooleanParam(String appId, String key) {
        return Boolean.valueOf(String.valueOf(getParamObj(appId, key)));
    }

    /** The value of the record for orgId, else of a record for every org (org 0); null when unset. */
    static String value(String appId, String key, Long orgId) {
        String all = null;
        for (DynamicObject r : QueryServiceHelper.query("scm_paramsetting", "paramvalue,org",
                new QFilter("appid", "=", appId).and("paramkey", "=", key).toArray())) {
            long org = r.getLong("org");
            if (orgId != null && org == orgId) {
                return r.getString("paramvalue");
            }
            if (org == 0L) {
                all = r.getString("paramvalue");
            }
        }
        return all;
    }
}
