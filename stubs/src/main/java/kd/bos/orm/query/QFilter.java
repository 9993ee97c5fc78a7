// Stand-in for the host platform (kd.bos): plain in-memory query filter; and/or change the filter they are called on.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(<=|>=|<>|=|<|>)\\s*([\\w.]+)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private boolean valueIsField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A comparison of two fields written out, e.g. "a.qty < a.baseqty". */
    public static QFilter of(String expr) {
        // Only one comparison of two field paths is accepted here, and anything else throws
        // IllegalArgumentException, unlike the platform's QFilter.of, which parses fuller filter
        // expressions.
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + expr);
        }
        QFilter f = new QFilter(m.group(1), m.group(2), m.group(3));
        f.valueIsField = true;
        return f;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every field path this filter and its and/or parts read. */
    public List<String> getProperties() {
        List<String> out = new ArrayList<>();
        out.add(property);
        if (valueIsField) {
            out.add((String) value);
        }
        for (Object[] n : nests) {
            out.addAll(((QFilter) n[1]).getProperties());
        }
        return out;
    }

    /** Evaluates left to right with the values the resolver gives for field paths. */
    public boolean test(Function<String, Object> fieldValue) {
        boolean r = compare(fieldValue.apply(property), cp, valueIsField ? fieldValue.apply((String) value) : value);
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(fieldValue);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    private static boolean compare(Object a, String cp, Object b) {
        Integer c;
        switch (cp) {
            case "=":
                return eq(a, b);
            case "<>":
                return !eq(a, b);
            case "in":
                return in(a, b);
            case "not in":
                return !in(a, b);
            case "like":
                return like(a, b);
            case ">":
                return (c = order(a, b)) != null && c > 0;
            case ">=":
                return (c = order(a, b)) != null && c >= 0;
            case "<":
                return (c = order(a, b)) != null && c < 0;
            case "<=":
                return (c = order(a, b)) != null && c <= 0;
            default:
                throw new IllegalArgumentException("Unsupported operator: " + cp);
        }
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number || o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(o.toString().trim());
        }
        return null;
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    /** Sign of a compared to b (numbers, dates, else text); null when either is null. */
    public static Integer order(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean in(Object a, Object values) {
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (eq(a, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (eq(a, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(a, values);
    }

    private static boolean like(Object a, Object pattern) {
        if (a == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(a.toString()).matches();
    }
}
