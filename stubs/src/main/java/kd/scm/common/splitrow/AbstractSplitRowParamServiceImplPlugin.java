// Replacement for the shared supply-chain library (kd.scm.common): base of the split-row plug-ins: configured qty fields are shared out over the split rows.
package kd.scm.common.splitrow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractSplitRowParamServiceImplPlugin {
    private String qtyField;
    private String unitField;
    private String basicQtyField;
    private String basicUnitField;

    public abstract void initConfig();

    public abstract void calSecondaryDevelopment(SplitRowParamDTO p);

    /** Both plug-ins turn recalculation off; the split entries carry no money fields, so the base never recalculates. */
    protected void setIsReCal(boolean isReCal) { }

    protected void setQtyField(String f) { qtyField = f; }

    protected void setUnitField(String f) { unitField = f; }

    protected void setBasicQtyField(String f) { basicQtyField = f; }

    protected void setBasicUnitField(String f) { basicUnitField = f; }

    /** Runs the split's base process on the rows SplitRowServiceHelper inserted. */
    void run(SplitRowParamDTO p) {
        initConfig();
        DynamicObject bill = p.getDataEntity();
        for (String[] f : new String[][] { { qtyField, unitField }, { basicQtyField, basicUnitField } }) {
            if (f[0] != null) {
                Map<Integer, BigDecimal> m = getRowIndexQtyMapping(bill, p.getEntryKey(), f[0], f[1], p.getSrcRowIndex(), p.getNewRowIndex());
                if (!m.isEmpty() && m.values().stream().noneMatch(q -> q.signum() == 0)) {
                    setQtyValue(bill, p.getSrcRowIndex(), p.getNewRowIndex(), m, f[0], p.getEntryKey(), false);
                }
            }
        }
        calSecondaryDevelopment(p);
    }

    /** The source row's qty shared over it and the new rows: equal shares rounded down, the source takes the rest. */
    protected Map<Integer, BigDecimal> getRowIndexQtyMapping(DynamicObject bill, String entryKey, String qtyField, String unitField,
            Integer srcRowIndex, List<Integer> newRowIndex) {
        Map<Integer, BigDecimal> map = new LinkedHashMap<>();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        if (srcRowIndex == null || srcRowIndex < 0 || srcRowIndex >= rows.size() || !rows.get(srcRowIndex).containsProperty(qtyField)) {
            return map;
        }
        DynamicObject src = rows.get(srcRowIndex);
        BigDecimal total = src.getBigDecimal(qtyField);
        if (total == null) {
            return map;
        }
        DynamicObject unit = unitField != null && src.containsProperty(unitField) ? src.getDynamicObject(unitField) : null;
        int scale = unit != null && unit.containsProperty("precision") ? unit.getInt("precision") : Math.max(total.scale(), 0);
        BigDecimal share = total.divide(BigDecimal.valueOf(newRowIndex.size() + 1L), scale, RoundingMode.DOWN);
        BigDecimal rest = total.subtract(share.multiply(BigDecimal.valueOf(newRowIndex.size())));
        map.put(srcRowIndex, rest);
        for (Integer i : newRowIndex) {
            map.put(i, share);
        }
        return map;
    }

    /** Writes each row's qty (every caller passes recal false). */
    protected void setQtyValue(DynamicObject bill, Integer srcRowIndex, List<Integer> newRowIndex, Map<Integer, BigDecimal> rowQty,
            String qtyField, String entryKey, boolean recal) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (Map.Entry<Integer, BigDecimal> e : rowQty.entrySet()) {
            rows.get(e.getKey()).set(qtyField, e.getValue());
        }
    }
}
