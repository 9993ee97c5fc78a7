// Stand-in for the host platform (kd.bos): plain in-memory type of a DynamicObject: its named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private final Map<String, DynamicProperty> byLowerName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (exact, else ignoring case); null when absent. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty p = byName.get(name);
        return p != null || name == null ? p : byLowerName.get(name.toLowerCase());
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
        byName.put(p.getName(), p);
        byLowerName.put(p.getName().toLowerCase(), p);
    }
}
