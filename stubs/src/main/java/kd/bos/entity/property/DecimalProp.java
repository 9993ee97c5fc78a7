// Stand-in for the host platform (kd.bos): plain in-memory decimal field (unset reads as zero).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
