// Replacement for the shared supply-chain library (kd.scm.common): whether an integration is configured and enabled (scm_paramsetting records of app "apiconfig", value "true").
package kd.scm.common.util;

public class ApiConfigUtil {

    public static boolean hasCQScmConfig() { return on("CQSCM"); }

    public static boolean hasEASScmConfig() { return on("EASSCM"); }

    public static boolean hasXKScmConfig() { return on("XKSCM"); }

    private static boolean on(String key) {
        return "true".equalsIgnoreCase(ParamUtil.value("apiconfig", key, null));
    }
}
