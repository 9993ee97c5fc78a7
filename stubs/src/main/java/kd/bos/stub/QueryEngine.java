// Stand-in for the host platform (kd.bos): the in-memory query engine over MemoryStore (select strings, dotted paths, filters).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class QueryEngine {
    private QueryEngine() {
    }

    /** Full stored bills of the entity matching every filter (null filters = all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = paths(filters);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.loadAll(t)) {
            for (Map<String, DynamicObject> ctx : expand(t, bill, paths)) {
                if (matches(t, ctx, filters)) {
                    out.add(bill);
                    break;
                }
            }
        }
        return out;
    }

    /** Plain rows built from the select string: one per matching combination of the entry rows the paths name. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> cols = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> paths = paths(filters);
        for (String item : select.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String alias = w.length == 3 ? w[2] : w.length == 2 ? w[1] : w[0];
            cols.add(new String[] {w[0], alias});
            paths.add(w[0]);
            if (rowType.getProperty(alias) == null || !rowType.getProperty(alias).getName().equals(alias)) {
                rowType.addProperty(columnProperty(t, w[0], alias));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject bill : MemoryStore.loadAll(t)) {
            for (Map<String, DynamicObject> ctx : expand(t, bill, paths)) {
                if (matches(t, ctx, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] c : cols) {
                        row.set(c[1], eval(t, ctx, c[0]));
                    }
                    out.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.split(",");
            out.sort((a, b) -> {
                for (String k : keys) {
                    String[] w = k.trim().split("\\s+");
                    Integer c = QFilter.order(a.get(w[0]), b.get(w[0]));
                    c = c == null ? 0 : c;
                    if (c != 0) {
                        return w.length > 1 && w[1].equalsIgnoreCase("desc") ? -c : c;
                    }
                }
                return 0;
            });
        }
        return out;
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        return paths;
    }

    private static boolean matches(MainEntityType t, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> eval(t, ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entry rows combinations of a bill for the entries (and their parent entries) the paths go through; key "" is the bill. */
    private static List<Map<String, DynamicObject>> expand(MainEntityType t, DynamicObject bill, Collection<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType cur = t;
            for (String s : path.trim().split("\\.")) {
                DynamicProperty p = cur.getProperty(s);
                EntityType e = p == null && cur == t ? t.getAllEntities().get(s)
                        : p instanceof EntryProp && !(p instanceof MulBasedataProp)
                                ? (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
                if (e == null) {
                    break;
                }
                for (EntityType a = e; a instanceof EntryType; a = a.getParent()) {
                    entries.add(a.getName());
                }
                cur = e;
            }
        }
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort((a, b) -> depth(t.getAllEntities().get(a)) - depth(t.getAllEntities().get(b)));
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", bill);
        out.add(first);
        for (String e : ordered) {
            EntityType parent = t.getAllEntities().get(e).getParent();
            String owner = parent instanceof EntryType ? parent.getName() : "";
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : out) {
                List<DynamicObject> rows = ctx.get(owner) == null ? new ArrayList<>() : ctx.get(owner).getDynamicObjectCollection(e);
                for (DynamicObject row : rows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(e, row);
                    next.add(c);
                }
            }
            out = next;
        }
        return out;
    }

    private static int depth(EntityType e) {
        int d = 0;
        for (EntityType a = e; a instanceof EntryType; a = a.getParent()) {
            d++;
        }
        return d;
    }

    /** The value of a dotted path in one combination: entries give their current row, basedata its object, a bare basedata its id. */
    static Object eval(MainEntityType t, Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.trim().split("\\.");
        Object cur = ctx.get("");
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            DynamicProperty p = o.getDataEntityType().getProperty(segs[i]);
            if (p == null && i == 0 && t.getAllEntities().containsKey(segs[i])) {
                cur = ctx.get(segs[i]);
            } else if (p instanceof MulBasedataProp) {
                return null;
            } else if (p instanceof EntryProp) {
                cur = ctx.get(p.getName());
            } else if (p instanceof BasedataProp && (i == segs.length - 1
                    || i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                return o.get(p.getName() + "_id");
            } else {
                cur = o.get(segs[i]);
            }
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    private static DynamicProperty columnProperty(MainEntityType t, String path, String alias) {
        DynamicObjectType cur = t;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            DynamicProperty p = cur.getProperty(segs[i]);
            boolean last = i == segs.length - 1;
            if (p == null && cur == t && t.getAllEntities().containsKey(segs[i])) {
                cur = t.getAllEntities().get(segs[i]);
            } else if (p instanceof EntryProp) {
                cur = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp && !last) {
                cur = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else if (p == null || p instanceof BasedataProp || !last) {
                return p instanceof BasedataProp ? new LongProp(alias) : new DynamicProperty(alias);
            } else {
                try {
                    return p.getClass().getConstructor(String.class).newInstance(alias);
                } catch (ReflectiveOperationException e) {
                    return new DynamicProperty(alias);
                }
            }
        }
        return new LongProp(alias);
    }
}
