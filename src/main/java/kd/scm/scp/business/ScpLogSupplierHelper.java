/*
 * Identifies the logistics company for a waybill number. It tests the number against every
 * company's waybill regular expression and returns the id of the first match. Companies are
 * queried with no filter and no ordering, so when several rules match, the winner depends on the
 * query's order.
 */
package kd.scm.scp.business;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 根据运单号识别物流公司：物流公司的 pattern 为其运单号规则（正则）
 */
public final class ScpLogSupplierHelper {

    private ScpLogSupplierHelper() {
    }

    /**
     * @param waybillNo 运单号
     * @return 第一个运单号规则匹配的物流公司id，无匹配时为 null
     */
    public static Long assembleLogisticsSupplierInfo(String waybillNo) {
        // Surrounding spaces are removed before matching; a null waybill number throws.
        String number = waybillNo.trim();
        for (DynamicObject company : QueryServiceHelper.query("bd_logisticscompany", "id,name,pattern", new QFilter[0])) {
            String pattern = company.getString("pattern");
            try {
                // Pattern.matches requires the whole number to match, not just part of it. An
                // empty rule is skipped.
                if (!pattern.isEmpty() && Pattern.matches(pattern, number)) {
                    return company.getLong("id");
                }
            } catch (PatternSyntaxException exception) {
                throw new KDBizException(ResManager.loadKDString("物流公司“{0}”的运单号规则无效，无法识别物流公司。",
                    "ScpLogSupplierHelper_0", "scm-scp-formplugin", company.getString("name")));
            }
        }
        return null;
    }
}
