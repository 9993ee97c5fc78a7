// Replacement for the shared supply-chain library (kd.scm.common): purchasing system parameters (scm_paramsetting records of the purchasing app).
package kd.scm.common.util;

public class PurSysParamUtils {
    private static final String APP = "eae607fb000143ac";
    private static final String SUP_DELIVERY_SCHEDULE = "supdeliveryschedule";
    private static final String ENABLE_SERIAL_NUMBER = "enableserialnumber";
    private static final String PORTAL_URL = "portalurl";

    public static boolean checkSupDeliverySchedule(Long purOrgId) {
        return "true".equalsIgnoreCase(ParamUtil.value(APP, SUP_DELIVERY_SCHEDULE, purOrgId));
    }

    public static boolean enableSerialNumber() {
        return "true".equalsIgnoreCase(ParamUtil.value(APP, ENABLE_SERIAL_NUMBER, null));
    }

    public static String buildUrl(String domainContextUrl) {
        String url = ParamUtil.value(APP, PORTAL_URL, null);
        if (url == null || url.trim().isEmpty()) {
            url = domainContextUrl;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
