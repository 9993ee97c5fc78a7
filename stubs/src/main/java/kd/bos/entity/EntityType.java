// Stand-in for the host platform (kd.bos): plain in-memory entity or entry type built from the schema.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private EntityType parent;

    public EntityType(String name) {
        super(name);
    }

    /** The header type (for an entry) or the parent entry's type (for a sub-entry); null for the header. */
    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    /** Field keys to fields (no id, seq or entries). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp))
                    && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
