// Replacement for the shared supply-chain library (kd.scm.common): makes the data-object calculator (no context or store access).
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.calmodel.PriceCal;

public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new ICalDynamic() {
            @Override
            public void proChanged(DynamicObject bill, String entryKey, String propertyName, int rowIndex) {
                if (PriceCal.role(propertyName, "") == null) {
                    return;
                }
                final DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
                PriceCal.cal(new PriceCal.Row() {
                    public BigDecimal get(String f) { return row.getBigDecimal(f); }

                    public void set(String f, BigDecimal v) { row.set(f, v); }
                }, "", propertyName, PriceCal.scales(bill));
            }

            @Override
            public void calSum(DynamicObject bill, String entryKey) {
                for (String f : new String[] { "qty", "amount", "tax", "taxamount" }) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject r : bill.getDynamicObjectCollection(entryKey)) {
                        sum = sum.add(r.getBigDecimal(f));
                    }
                    bill.set("sum" + f, sum);
                }
            }
        };
    }
}
