// Stand-in for the host platform (kd.bos): plain in-memory multi-reference (and attachment) field: rows whose fbasedataId holds a referenced object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
