// Replacement for the shared supply-chain library (kd.scm.common): data-object helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectUtil {

    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            if (!ids.contains(r.getLong(field))) {
                ids.add(r.getLong(field));
            }
        }
        return ids;
    }

    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName().toLowerCase());
        }
        return names;
    }

    /** The header fields of the entity; with flag, also entry.field for every entry field. */
    public static String getSelectfields(String entity, boolean flag) {
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entity);
        StringBuilder sb = new StringBuilder("id");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                sb.append(',').append(p.getName());
            }
        }
        if (flag) {
            for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
                for (String f : e.getValue().getFields().keySet()) {
                    sb.append(',').append(e.getKey()).append('.').append(f);
                }
            }
        }
        return sb.toString();
    }
}
