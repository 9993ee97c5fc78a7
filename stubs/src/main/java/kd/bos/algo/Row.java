// Stand-in for the host platform (kd.bos): plain in-memory DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    String getString(String field);

    /** The value as a Long, null when unset. */
    Long getLong(String field);

    BigDecimal getBigDecimal(String field);
}
