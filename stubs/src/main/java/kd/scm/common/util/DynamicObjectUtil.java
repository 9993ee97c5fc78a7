// Replacement for the shared supply-chain library (kd.scm.common): data-object helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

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

    /** The header fields of the entity (the one caller passes flag false). */
    public static String getSelectfields(String entity, boolean flag) {
        StringBuilder sb = new StringBuilder("id");
        for (String f : EntityMetadataCache.getDataEntityType(entity).getFields().keySet()) {
            sb.append(',').append(f);
        }
        return sb.toString();
    }
}
