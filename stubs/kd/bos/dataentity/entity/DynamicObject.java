/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A record: named values of an entity type. A reference to another record may be held lazily
 * (a {@link Supplier} put by the store), and is read from the store on first use.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as held, references not yet read; for the store. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** The value of a field, or of a dotted path through references such as "inneracct.id". */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof Supplier) {
                value = ((Supplier<?>) value).get();
                values.put(name, value);
            }
            return value;
        }
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, "id".equals(name) && value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** True for true, "1" and "true". */
    public boolean getBoolean(String name) {
        Object value = get(name);
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    /** Zero when unset. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** Null when unset or "". */
    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The rows of an entry; an empty collection is created on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** The text of a field per locale; a plain string becomes its zh_CN text. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (!(value instanceof ILocaleString)) {
            value = new LocaleString(value == null ? null : value.toString());
            values.put(name, value);
        }
        return (ILocaleString) value;
    }
}
