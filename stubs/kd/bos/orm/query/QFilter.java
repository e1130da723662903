/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A condition on a field or dotted path: "=", "!=" or "in"; a reference compares by its id.
 * Conditions joined by and() must all hold.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this condition and those joined to it. */
    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        boolean ok;
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            ok = values.stream().anyMatch(v -> same(actual, v));
        } else if ("!=".equals(cp)) {
            ok = !same(actual, value);
        } else if ("=".equals(cp)) {
            ok = same(actual, value);
        } else {
            throw new IllegalArgumentException("QFilter: " + cp);
        }
        return ok && ands.stream().allMatch(f -> f.test(record));
    }

    /** Whether all the filters hold for the record (none given: true). */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? v.toString() : v;
    }
}
