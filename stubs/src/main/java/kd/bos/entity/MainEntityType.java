// Stand-in for the host platform (kd.bos): plain in-memory bill/base entity type built from schema/<name>.json, with its form settings.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    String table;
    final List<String> formPlugins = new ArrayList<>();
    final List<String> listPlugins = new ArrayList<>();
    final LinkedHashMap<String, String> items = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    final Map<String, String> splitRowPlugins = new LinkedHashMap<>();
    final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Entry key to row type, sub-entries included. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** A header field, any entry or sub-entry field, or an entry itself; null when absent. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        for (EntityType t : allEntities.values()) {
            if (p == null) {
                p = t.getProperty(name);
            }
        }
        return p;
    }

    public List<String> getFormPlugins() {
        return formPlugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public LinkedHashMap<String, String> getItems() {
        return items;
    }

    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    public Map<String, String> getSplitRowPlugins() {
        return splitRowPlugins;
    }

    /** The store table: the schema's "table", else the entity name. */
    public String getTable() {
        return table == null ? getName() : table;
    }
}
