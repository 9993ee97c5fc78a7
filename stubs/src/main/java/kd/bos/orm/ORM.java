// Stand-in for the host platform (kd.bos): plain in-memory object mapper: DataSets to plain objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** One plain object per row, with properties named and typed as the RowMeta's columns. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field f : fields) {
            type.addProperty(f.getDataType().newProperty(f.getName()));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (Field f : fields) {
                o.set(f.getName(), row.get(f.getName()));
            }
            out.add(o);
        }
        return out;
    }
}
