// Replacement for the shared supply-chain library (kd.scm.common): makes the model calculator (no context or store access).
package kd.scm.common.util.calmodel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class CalModelFactory {

    public ICalModel createCal() {
        return new ICalModel() {
            @Override
            public void proChanged(final IDataModel model, String entryKey, String propertyName, String suffix, final int rowIndex) {
                final DynamicObject row = model.getEntryRowEntity(entryKey, rowIndex);
                PriceCal.cal(new PriceCal.Row() {
                    public BigDecimal get(String f) { return row.getBigDecimal(f); }

                    public void set(String f, BigDecimal v) { model.setValue(f, v, rowIndex); }
                }, suffix, propertyName, PriceCal.scales(model.getDataEntity()));
            }

            @Override
            public void calSum(IDataModel model, String entryKey) {
                DynamicObject bill = model.getDataEntity(true);
                for (String f : new String[] { "qty", "amount", "tax", "taxamount" }) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject r : bill.getDynamicObjectCollection(entryKey)) {
                        sum = sum.add(r.getBigDecimal(f));
                    }
                    if (bill.getBigDecimal("sum" + f).compareTo(sum) != 0) {
                        model.setValue("sum" + f, sum);
                    }
                }
            }
        };
    }
}
