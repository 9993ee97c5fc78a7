// Replacement for the shared supply-chain library (kd.scm.common): deductions (claims) on check and invoice lines.
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

public class PurInvoiceDeductionCalHelper {

    public static Set<String> getDeductBills(IPageCache cache) {
        String s = cache.get("deductBills");
        if (s != null && !s.isEmpty()) {
            return new HashSet<>(JSON.parseArray(s, String.class));
        }
        Set<String> bills = PurCheckMappingUtils.getDeductBill();
        cache.put("deductBills", JSON.toJSONString(bills));
        return bills;
    }

    /** One detached line per deductentry row, carrying its amount as actchecktaxamount. */
    public static void addDeductEntrys(String billKey, String entryKey, String suffix, DynamicObject bill, List<DynamicObject> deductOut) {
        DynamicObjectCollection lines = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject d : bill.getDynamicObjectCollection("deductentry")) {
            DynamicObject line = new DynamicObject(lines.getDynamicObjectType());
            line.set("actchecktaxamount", d.getBigDecimal("deducttaxamount"));
            line.set("srcbilltype" + suffix, "scp_claim");
            deductOut.add(line);
        }
    }

    public static void separateEntriesByType(DynamicObjectCollection rows, Set<String> deductBills, List<DynamicObject> deductOut,
            List<DynamicObject> normalOut, List<DynamicObject> otherOut, String suffix) {
        for (DynamicObject r : rows) {
            (deductBills.contains(r.getString("srcbilltype" + suffix)) ? deductOut : normalOut).add(r);
        }
    }

    /** Spreads the deductions over the other invoice lines in proportion to their tax-inclusive amounts. */
    public static void calDeduction(IDataModel model, Set<String> deductBills) {
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal d = BigDecimal.ZERO;
        for (DynamicObject r : bill.getDynamicObjectCollection("deductentry")) {
            d = d.add(r.getBigDecimal("deducttaxamount"));
        }
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity1");
        List<Integer> others = new ArrayList<>();
        BigDecimal base = BigDecimal.ZERO;
        for (int i = 0; i < lines.size(); i++) {
            DynamicObject r = lines.get(i);
            if (deductBills.contains(r.getString("srcbilltype1"))) {
                d = d.add(r.getBigDecimal("actchecktaxamount"));
            } else {
                others.add(i);
                base = base.add(r.getBigDecimal("actchecktaxamount"));
            }
        }
        BigDecimal left = d;
        for (int k = 0; k < others.size(); k++) {
            int i = others.get(k);
            DynamicObject r = lines.get(i);
            BigDecimal amt = r.getBigDecimal("actchecktaxamount");
            BigDecimal share = base.signum() == 0 ? BigDecimal.ZERO
                    : k == others.size() - 1 ? left : d.multiply(amt).divide(base, 2, RoundingMode.HALF_UP);
            left = left.subtract(share);
            BigDecimal after = amt.add(share);
            BigDecimal rate = BigDecimal.ONE.add(r.getBigDecimal("taxrate1").divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP));
            BigDecimal afterAmount = after.divide(rate, 2, RoundingMode.HALF_UP);
            model.setValue("deductamount", share, i);
            model.setValue("afterdeducttaxamount", after, i);
            model.setValue("afterdeductamount", afterAmount, i);
            model.setValue("afterdeducttax", after.subtract(afterAmount), i);
            model.setValue("afterdeductdiscounttype", r.getString("discounttype1"), i);
            model.setValue("afterdeductdctamount", share.negate(), i);
            model.setValue("afterdeductdctrate", amt.signum() == 0 ? BigDecimal.ZERO
                    : share.negate().multiply(BigDecimal.valueOf(100)).divide(amt, 2, RoundingMode.HALF_UP), i);
        }
    }
}
