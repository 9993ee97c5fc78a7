// Stand-in for the host platform (kd.bos): plain in-memory date field.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof String) { // the client sends dates as "yyyy-MM-dd[ HH:mm:ss]"
            String s = ((String) value).trim();
            try {
                return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + s, e);
            }
        }
        return value instanceof Number ? new Date(((Number) value).longValue()) : value;
    }
}
