// Stand-in for the host platform (kd.bos): plain in-memory metadata kind.
package kd.bos.metadata.dao;

public enum MetaCategory {
    /**
     * Only Form exists in this stub; the host has more kinds.
     */
    Form
}
