// Replacement for a remote service (the lot/serial-number code rule service, "LotCodeRuleService"): generates serial numbers.
package kd.scm.common.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LotCodeRuleService {

    /**
     * param (the batch-create dialog's return data plus the caller's "material"): "qty" how many.
     * Numbers are the material number (else "SN") + a 6-digit counter, skipping those already
     * stored in sbs_billsnrelation.
     */
    public List<String> getSnCodeNum(Object mainEntity, Object entries, Map<String, Object> param) {
        int qty = param.get("qty") == null ? 0 : Integer.parseInt(param.get("qty").toString().trim());
        Object material = param.get("material");
        String prefix = material instanceof DynamicObject && !((DynamicObject) material).getString("number").isEmpty()
                ? ((DynamicObject) material).getString("number") : "SN";
        Set<String> used = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("sbs_billsnrelation", "entryentity.snnumber snnumber",
                new QFilter("entryentity.snnumber", "like", prefix + "%").toArray())) {
            used.add(r.getString("snnumber"));
        }
        List<String> out = new ArrayList<>();
        for (int n = 1; out.size() < qty; n++) {
            String sn = prefix + String.format("%06d", n);
            if (!used.contains(sn)) {
                out.add(sn);
            }
        }
        return out;
    }
}
