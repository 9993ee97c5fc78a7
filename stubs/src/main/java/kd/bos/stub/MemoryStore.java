// Stand-in for the host platform (kd.bos): the in-memory database (one map per table), link records, validators, services, clock.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class MemoryStore {
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    /** Link records: {srcEntity, srcBillId, tarEntity, tarBillId}. */
    private static final List<Object[]> LINKS = new ArrayList<>();
    /** "entity|op" (entity "" for every entity) to validator. */
    public static final Map<String, BiConsumer<DynamicObject, OperationResult>> VALIDATORS = new HashMap<>();
    private static final Map<String, Object> SERVICES = new HashMap<>();
    private static final Map<String, Object> DEFAULT_SERVICES = new HashMap<>();
    /** Temporary attachment records ({"PkId","PageId"}) kept by AttachmentFieldServiceHelper.saveTempAttachments. */
    public static final List<Map<String, Object>> TEMP_ATTACHMENTS = new ArrayList<>();
    public static final long DEFAULT_USER_ID = 1L;
    private static long nextId = 100000L;
    private static Date now;

    private MemoryStore() {
    }

    /** Clears every table, link, validator, temp attachment and service registered outside a static initializer; resets the user and the clock. */
    public static void reset() {
        TABLES.clear();
        LINKS.clear();
        VALIDATORS.clear();
        TEMP_ATTACHMENTS.clear();
        SERVICES.clear();
        SERVICES.putAll(DEFAULT_SERVICES);
        RequestContext.get().setCurrUserId(DEFAULT_USER_ID);
        now = null;
    }

    public static long nextId() {
        return nextId++;
    }

    /** Fixes the clock (null = the real clock). */
    public static void setNow(Date date) {
        now = date;
    }

    public static Date now() {
        return now == null ? new Date() : new Date(now.getTime());
    }

    public static void addLink(String srcEntity, Long srcBillId, String tarEntity, Long tarBillId) {
        LINKS.add(new Object[] {srcEntity, srcBillId, tarEntity, tarBillId});
    }

    /** Link records whose source is this bill: {tarEntity, tarBillId} pairs. */
    public static List<Object[]> linksFrom(String srcEntity, Long srcBillId) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : LINKS) {
            if (l[0].equals(srcEntity) && l[1].equals(srcBillId)) {
                out.add(new Object[] {l[2], l[3]});
            }
        }
        return out;
    }

    public static void registerService(String serviceName, Object impl) {
        SERVICES.put(serviceName, impl);
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (e.getMethodName().equals("<clinit>")) {
                DEFAULT_SERVICES.put(serviceName, impl); // registered by a static initializer: kept over reset()
            }
        }
    }

    /** The service registered by that name; the first miss loads kd.scm.common.stub.Services, whose static init registers the replacements. */
    public static Object service(String serviceName) {
        if (!SERVICES.containsKey(serviceName)) {
            try {
                Class.forName("kd.scm.common.stub.Services");
            } catch (ClassNotFoundException e) {
                // no replacements on the classpath
            }
        }
        return SERVICES.get(serviceName);
    }

    // ---- data ----

    static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0 ? null : (Long) ((Number) pk).longValue();
        }
        return pk == null || pk.toString().trim().isEmpty() ? null : Long.valueOf(pk.toString().trim());
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(MainEntityType t) {
        return TABLES.computeIfAbsent(t.getTable(), k -> new LinkedHashMap<>());
    }

    /** Stores a copy of the bill; new bills and rows get ids from DB.genGlobalLongIds, rows get seq 1..n. */
    public static void save(DynamicObject bill) {
        if (toId(bill.getPkValue()) == null) {
            // New ids come from a counter that starts at 100000 and that reset() does not rewind,
            // while the platform's save takes them from its id generator.
            bill.set("id", nextId());
        }
        Long id = toId(bill.getPkValue());
        LinkedHashMap<Long, Map<String, Object>> table = table((MainEntityType) bill.getDataEntityType());
        table.put(id, toMap(bill, table.get(id)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(DynamicObject o, Map<String, Object> old) {
        Map<String, Object> m = old == null ? new HashMap<>() : new HashMap<>(old);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            String n = p.getName();
            if (p instanceof EntryProp) {
                Map<Long, Map<String, Object>> oldRows = new HashMap<>();
                for (Map<String, Object> r : (List<Map<String, Object>>) m.getOrDefault(n, Collections.emptyList())) {
                    oldRows.put(toId(r.get("id")), r);
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(n)) {
                    if (toId(row.getPkValue()) == null) {
                        row.set("id", nextId());
                    }
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    rows.add(toMap(row, oldRows.get(toId(row.getPkValue()))));
                }
                m.put(n, rows);
            } else if (p instanceof BasedataProp) {
                m.put(n, toId(o.get(n + "_id")));
            } else {
                m.put(n, o.get(n));
            }
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(DynamicObjectType t, Map<String, Object> m) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            String n = p.getName();
            if (!m.containsKey(n)) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> r : (List<Map<String, Object>>) m.get(n)) {
                    o.getDynamicObjectCollection(n).add(fromMap(rowType, r));
                }
            } else if (p instanceof BasedataProp) {
                o.set(n + "_id", m.get(n));
            } else {
                o.set(n, m.get(n));
            }
        }
        return o;
    }

    /** A full copy of the stored bill, or null. */
    public static DynamicObject load(MainEntityType t, Object pk) {
        Long id = toId(pk);
        Map<String, Object> m = id == null ? null : table(t).get(id);
        return m == null ? null : fromMap(t, m);
    }

    /** Full copies of every stored bill of the entity's table, in insertion order. */
    public static List<DynamicObject> loadAll(MainEntityType t) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> m : table(t).values()) {
            out.add(fromMap(t, m));
        }
        return out;
    }

    /** The referenced object for a basedata value, or null when the record is missing. */
    public static DynamicObject loadRef(String entity, Object pk) {
        return load(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    public static boolean delete(MainEntityType t, Object pk) {
        Long id = toId(pk);
        return id != null && table(t).remove(id) != null;
    }
}
