// Stand-in for the host platform (kd.bos): plain in-memory flex field type (no schema field uses it).
package kd.bos.entity;

public class FlexEntityType extends EntityType {
    public FlexEntityType(String name) {
        super(name);
    }
}
