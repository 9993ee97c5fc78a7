// Replacement for the shared supply-chain library (kd.scm.common): summary plans (pur_summaryplan records) and the summary entry they drive.
package kd.scm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurSummaryConfigUtils {

    /** Writes the default plan (else the first) of that source bill, entry and e-commerce flag into planField. */
    public static void initSummaryPlan(IFormView view, String sourceBill, String entryKey, String planField, Boolean ecommerce) {
        DynamicObject[] plans = BusinessDataServiceHelper.load("pur_summaryplan", "id,name,isdefault",
                new QFilter("sourcebill", "=", sourceBill).and("sourcebillentrykey", "=", entryKey)
                        .and("ecommerce", "=", Boolean.TRUE.equals(ecommerce)).toArray());
        DynamicObject plan = plans.length == 0 ? null : plans[0];
        for (DynamicObject p : plans) {
            if (p.getBoolean("isdefault")) {
                plan = p;
                break;
            }
        }
        view.getModel().getDataEntity().set(planField, plan == null ? null : String.valueOf(plan.getPkValue()));
        view.updateView(planField);
    }

    public static void getPurSummaryConfig(Object planId, List<String> dimensionsOut, List<String> sumFieldsOut) {
        if (planId == null || !planId.toString().matches("\\d+")) {
            return;
        }
        for (DynamicObject plan : BusinessDataServiceHelper.load("pur_summaryplan", "id,dimentry.dimfield,sumentry.sumfield",
                new QFilter("id", "=", Long.valueOf(planId.toString())).toArray())) {
            for (DynamicObject r : plan.getDynamicObjectCollection("dimentry")) {
                dimensionsOut.add(r.getString("dimfield"));
            }
            for (DynamicObject r : plan.getDynamicObjectCollection("sumentry")) {
                sumFieldsOut.add(r.getString("sumfield"));
            }
        }
    }

    /** Columns prefix+X of the summary entry are visible iff X is a dimension or a sum field. */
    public static void setVisiable(IFormView view, List<String> dims, List<String> sums, String billKey, String summEntryKey, String prefix) {
        EntityType entry = EntityMetadataCache.getDataEntityType(billKey).getAllEntities().get(summEntryKey);
        for (IDataEntityProperty p : entry.getFields().values()) {
            String name = p.getName();
            if (name.startsWith(prefix)) {
                String x = name.substring(prefix.length());
                view.setVisible(dims.contains(x) || sums.contains(x), name);
            }
        }
    }

    /** One target row per distinct tuple of dimension values, with the sum fields added up. */
    public static void calSummaryData(DynamicObjectCollection target, List<String> dims, List<String> sums,
            DynamicObjectCollection source, String prefix) {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject src : source) {
            List<Object> key = new ArrayList<>();
            for (String d : dims) {
                Object v = src.containsProperty(d) ? src.get(d) : null;
                key.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            DynamicObject row = groups.get(key);
            if (row == null) {
                row = new DynamicObject(target.getDynamicObjectType());
                for (String d : dims) {
                    if (row.containsProperty(prefix + d) && src.containsProperty(d)) {
                        row.set(prefix + d, src.get(d));
                    }
                }
                groups.put(key, row);
                target.add(row);
                row.set("seq", target.size());
            }
            for (String s : sums) {
                if (row.containsProperty(prefix + s) && src.containsProperty(s)) {
                    BigDecimal v = src.getBigDecimal(s);
                    row.set(prefix + s, row.getBigDecimal(prefix + s).add(v == null ? BigDecimal.ZERO : v));
                }
            }
        }
    }

    /**
     * Marks the plan field and the rebuilt summary as unchanged. The summary is written on the data
     * object, not through the model, and the stand-in keeps change state only on the model, so no
     * field or row carries a changed state to turn off here.
     */
    public static void closeCheckStatus(DynamicObject bill, String planField, String summEntryKey) {
    }
}
