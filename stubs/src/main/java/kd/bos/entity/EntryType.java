// Stand-in for the host platform (kd.bos): plain in-memory row type of an entry or sub-entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
