/*
 * Builds a list filter that limits rows to suppliers belonging to the current user's business
 * partner.
 */
package kd.scm.scp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * @Description 供应商端列表过滤
 */
public final class ScpCoreListFilterHelper {

    private ScpCoreListFilterHelper() {
    }

    /**
     * 当前用户所属商务伙伴的供应商过滤条件，返回新的列表，不修改传入的过滤条件
     */
    public static List<QFilter> setFilter(List<QFilter> current) {
        List<Long> supplierIds = new ArrayList<>(8);
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id",
            new QFilter[] {BizPartnerUtil.assembleQFilterBizPartner()})) {
            supplierIds.add(supplier.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>(1);
        // The passed filters are not merged into the result. With no supplier found the filter
        // becomes id = 0 instead of an empty in list; otherwise supplier must be one of the ids
        // found.
        filters.add(supplierIds.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("supplier", "in", supplierIds));
        return filters;
    }
}
