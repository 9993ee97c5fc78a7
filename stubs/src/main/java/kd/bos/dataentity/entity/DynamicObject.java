// Stand-in for the host platform (kd.bos): plain in-memory data object, values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.stub.MemoryStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** Basedata property name to the referenced pk; the object itself is loaded from the store when first read. */
    private final Map<String, Object> refIds = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The owning object of an entry row (null for a bill). */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return get("id");
    }

    private BasedataProp refOf(String idName) {
        if (idName.endsWith("_id") && type.getProperty(idName) == null) {
            DynamicProperty p = type.getProperty(idName.substring(0, idName.length() - 3));
            return p instanceof BasedataProp ? (BasedataProp) p : null;
        }
        return null;
    }

    public Object get(String name) {
        BasedataProp ref = refOf(name);
        if (ref != null) {
            Object id = refIds.get(ref.getName());
            return id == null ? 0L : id;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            return values.get(name);
        }
        String key = p.getName();
        if (p instanceof BasedataProp) {
            Object id = refIds.get(key);
            if (!values.containsKey(key) && id != null) {
                values.put(key, MemoryStore.loadRef(((BasedataProp) p).getBaseEntityId(), id));
            }
            return values.get(key);
        }
        if (p instanceof EntryProp && values.get(key) == null) {
            values.put(key, new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
        }
        Object v = values.get(key);
        // a decimal set to null (cleared) reads null; one never set reads its default
        return v == null && !(p instanceof DecimalProp && values.containsKey(key)) ? p.getDefaultValue() : v;
    }

    public void set(String name, Object value) {
        BasedataProp ref = refOf(name);
        if (ref != null) {
            setRef(ref.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDBizException("No property " + name + " on " + type.getName());
        }
        String key = p.getName();
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                refIds.put(key, ((DynamicObject) value).getPkValue());
                values.put(key, value);
            } else {
                setRef(key, value);
            }
        } else if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows == null) {
                rows = new DynamicObjectCollection();
            }
            rows.own(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            values.put(key, rows);
        } else {
            values.put(key, p.convert(value));
        }
    }

    private void setRef(String key, Object id) {
        if (id instanceof Number) {
            id = ((Number) id).longValue() == 0 ? null : (Object) ((Number) id).longValue();
        } else if (id != null && id.toString().trim().matches("-?\\d+")) {
            id = Long.valueOf(id.toString().trim());
        } else if (id != null && id.toString().trim().isEmpty()) {
            id = null;
        }
        refIds.put(key, id);
        values.remove(key);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            return p == null || p instanceof TextProp ? "" : null;
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
