// Stand-in for the host platform (kd.bos): plain in-memory property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();

    Object getValue(Object dataEntity);

    LocaleString getDisplayName();
}
