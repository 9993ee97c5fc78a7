// Stand-in for the host platform (kd.bos): plain in-memory date field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue()) : value;
    }
}
