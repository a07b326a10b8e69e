/*
 * Stand-in for the host platform's query filter. It keeps property, operator and value with and/or nests and
 * is evaluated in memory against stored records, through dotted paths into basedata and entry rows
 * ("items.amount"). A chain is read in the order of its calls: each and/or takes the whole filter built so far as
 * one side, so a.or(b).and(c) is (a or b) and c, and a filter passed as an argument is one group.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one, in order (the flag asks for nested ones too, as the host's does). */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    /** Every property path this filter and its nests name. */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (QFilterNest nest : nests) {
            names.addAll(nest.getFilter().getProperties());
        }
        return names;
    }

    public boolean test(DynamicObject record) {
        return test(record, Collections.emptyMap());
    }

    /** Evaluates against a record; {@code boundRows} fixes the entry row to read for an entry name. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> boundRows) {
        boolean result = testSelf(record, boundRows);
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().test(record, boundRows);
            result = "and".equals(nest.getOp()) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> boundRows) {
        List<Object> candidates = new ArrayList<>();
        if (!resolve(record, property, boundRows, candidates)) {
            candidates.add(property.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(property) : null);
        }
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object candidate : candidates) {
            if (compare(candidate instanceof DynamicObject ? ((DynamicObject) candidate).getPkValue() : candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the values at the path to {@code out}; false when no record on the way has the property. */
    public static boolean resolve(DynamicObject object, String path, Map<String, DynamicObject> boundRows, List<Object> out) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        String rest = dot > 0 ? path.substring(dot + 1) : null;
        if (!object.containsProperty(head) && !"id".equals(head) && !head.endsWith("_id")) {
            // an entry field may be named without its entry
            boolean found = false;
            for (Object value : object.getValueMap().values()) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        found |= row.containsProperty(head) && resolve(row, path, boundRows, out);
                    }
                }
            }
            return found;
        }
        Object value = object.get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObject bound = boundRows.get(head);
            Collection<DynamicObject> rows = bound != null ? Collections.singletonList(bound) : (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                if (rest == null) {
                    out.add(row.getPkValue());
                } else {
                    resolve(row, rest, boundRows, out);
                }
            }
            return true;
        }
        if (rest == null) {
            out.add(value);
        } else if (value instanceof DynamicObject) {
            return resolve((DynamicObject) value, rest, boundRows, out);
        } else {
            out.add(null);
        }
        return true;
    }

    /**
     * Operators are applied here in Java to values read from stored records, while the host's
     * QFilter is rendered into SQL and compared by the database.
     */
    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0 && order(actual, value) != Integer.MIN_VALUE;
            case "<":
                return order(actual, value) < 0 && order(actual, value) != Integer.MIN_VALUE;
            case "<=":
                return order(actual, value) <= 0 && order(actual, value) != Integer.MIN_VALUE;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("QFilter operator not supported here: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object item : values(value)) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        String text = actual == null ? "" : String.valueOf(actual);
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Equality as the database sees it: numbers by value, texts without their padding (an empty text is stored as
     * a single space and equals an unset one), dates by time. */
    public static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || other.toString().trim().isEmpty()
                    || other instanceof Number && new BigDecimal(other.toString()).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBigDecimal(bool(a)).compareTo(DynamicObject.toBigDecimal(bool(b))) == 0;
        }
        if (a instanceof String && b instanceof String) {
            return a.toString().trim().equals(b.toString().trim());
        }
        int order = order(a, b);
        return order == 0 || order == Integer.MIN_VALUE && a.toString().trim().equals(b.toString().trim());
    }

    private static Object bool(Object v) {
        return "true".equalsIgnoreCase(v.toString()) ? 1 : "false".equalsIgnoreCase(v.toString()) ? 0 : v;
    }

    /** Order of two values (numbers, dates, texts); Integer.MIN_VALUE when they cannot be ordered. */
    public static int order(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null && b instanceof Number) {
            a = BigDecimal.ZERO;
        }
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da == null || db == null ? Integer.MIN_VALUE : Integer.signum(da.compareTo(db));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Integer.signum(DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b)));
            } catch (NumberFormatException e) {
                return Integer.MIN_VALUE;
            }
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A filter joined to another with "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
