// Replacement for the shared supply-chain library (kd.scm.common): the current user's business partners, from the store's pbd_bizpartneruser records.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    public static QFilter assembleQFilterBizPartner() {
        Set<Long> ids = partnerIds();
        return ids.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("bizpartner", "in", ids);
    }

    public static Map<String, Map<String, Object>> assembleBizPartner() {
        Set<Long> ids = partnerIds();
        Map<String, Object> cond = new HashMap<>();
        if (ids.isEmpty()) {
            cond.put("=", 0L);
        } else {
            cond.put("in", ids);
        }
        Map<String, Map<String, Object>> map = new HashMap<>();
        map.put("bizpartner", cond);
        return map;
    }

    private static Set<Long> partnerIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("pbd_bizpartneruser", "bizpartner",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())) {
            ids.add(r.getLong("bizpartner"));
        }
        return ids;
    }
}
