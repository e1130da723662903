/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * The one in-memory store behind the stand-in's service helpers. Ids are Longs unique across all
 * entities. A record is stored as a copy in which each referenced record is held by its entity and
 * id, so a load reads the referenced record again from the store. am_accountbank and
 * bd_accountbanks are one table. While a transaction is open each write is logged, so that it can
 * be undone.
 */
public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /** The writes of the open transactions, oldest first: the table, the id and the record before. */
    private static final List<Object[]> UNDO = new ArrayList<>();
    private static int open;

    private DataStore() {
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        String name = "bd_accountbanks".equals(entityName) ? "am_accountbank" : entityName;
        return TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Gives the record, and each of its entry rows, an id where it has none. */
    public static void assignIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            record.set("id", IDS.incrementAndGet());
        } else {
            IDS.accumulateAndGet(((Number) id).longValue(), Math::max);
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    /** Stores a copy of the record under its entity, giving it its ids first. */
    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        Map<Long, DynamicObject> table = table(record.getDynamicObjectType().getName());
        Long id = (Long) record.getPkValue();
        log(table, id, table.put(id, copy(record)));
    }

    private static void log(Map<Long, DynamicObject> table, Long id, DynamicObject before) {
        if (open > 0) {
            UNDO.add(new Object[] {table, id, before});
        }
    }

    /** Opens a transaction and returns its mark. */
    public static synchronized int begin() {
        open++;
        return UNDO.size();
    }

    /**
     * Ends the transaction opened at the mark: rollback undoes its writes, newest first; else they
     * commit, on their own when own (requiresNew), otherwise into the enclosing transaction.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void end(int mark, boolean rollback, boolean own) {
        open--;
        for (int i = UNDO.size() - 1; rollback && i >= mark; i--) {
            Object[] write = UNDO.get(i);
            Map<Long, DynamicObject> table = (Map<Long, DynamicObject>) write[0];
            if (write[2] == null) {
                table.remove(write[1]);
            } else {
                table.put((Long) write[1], (DynamicObject) write[2]);
            }
        }
        if (rollback || own || open == 0) {
            UNDO.subList(mark, UNDO.size()).clear();
        }
    }

    public static synchronized boolean contains(String entityName, Object id) {
        return id instanceof Number && table(entityName).containsKey(((Number) id).longValue());
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject get(String entityName, Object id) {
        DynamicObject stored = id instanceof Number ? table(entityName).get(((Number) id).longValue()) : null;
        return stored == null ? null : copy(stored);
    }

    /** Copies of the records the filters find, sorted by orderBy ("field [asc|desc], ...") when given. */
    public static synchronized List<DynamicObject> select(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            DynamicObject record = copy(stored);
            if (QFilter.testAll(filters, record)) {
                found.add(record);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(comparator(orderBy));
        }
        return found;
    }

    /** Removes the records the filters find and returns how many. */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = select(entityName, filters, null);
        Map<Long, DynamicObject> table = table(entityName);
        found.forEach(r -> log(table, (Long) r.getPkValue(), table.remove(r.getPkValue())));
        return found.size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(r -> (Comparable) plain(r.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            result = result == null ? next : result.thenComparing(next);
        }
        return result;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A copy of the record: references held by entity and id, entry rows copied. */
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        source.getValues().forEach((name, value) -> copy.getValues().put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject target = (DynamicObject) value;
            Object id = target.getPkValue();
            if (id instanceof Number && ((Number) id).longValue() != 0L) {
                String entityName = target.getDynamicObjectType().getName();
                return new Ref(entityName, id, contains(entityName, id) ? null : copy(target));
            }
            return copy(target);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType());
            source.forEach(row -> rows.add(copy(row)));
            return rows;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).copy();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** A reference held by entity and id; read from the store, or from its copy when not stored. */
    private static final class Ref implements Supplier<DynamicObject> {
        private final String entityName;
        private final Object id;
        private final DynamicObject unsaved;

        Ref(String entityName, Object id, DynamicObject unsaved) {
            this.entityName = entityName;
            this.id = id;
            this.unsaved = unsaved;
        }

        @Override
        public DynamicObject get() {
            DynamicObject stored = DataStore.get(entityName, id);
            return stored != null || unsaved == null ? stored : copy(unsaved);
        }
    }
}
