/*
 * Builds the filter that limits request and delivery lists to bills of the current user's business
 * persons. Both public methods return the same filter from personFilter, built fresh on every
 * call.
 */
package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 按当前用户的业务员过滤单据：只看自己负责的和未指定业务员的单据
 */
public final class ScpBillOfBizPersonFilter {

    private ScpBillOfBizPersonFilter() {
    }

    public static List<QFilter> requestFilter() {
        return personFilter();
    }

    public static List<QFilter> salOutStockFilter() {
        return personFilter();
    }

    private static List<QFilter> personFilter() {
        List<Long> personIds = new ArrayList<>(4);
        for (DynamicObject person : QueryServiceHelper.query("scp_bizperson", "id", new QFilter[] {
            new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("status", "=", "C")})) {
            personIds.add(person.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>(1);
        // With no matching person the list stays empty, so no limit is applied. Otherwise
        // contacter must be one of those persons or 0.
        if (!personIds.isEmpty()) {
            filters.add(new QFilter("contacter", "in", personIds).or(new QFilter("contacter", "=", 0L)));
        }
        return filters;
    }
}
