// Stand-in for the host platform (kd.bos): plain in-memory reference to another entity's object; <name>_id answers its pk.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's number. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
