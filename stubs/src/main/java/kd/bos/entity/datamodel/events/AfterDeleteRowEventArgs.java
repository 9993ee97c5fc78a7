// Stand-in for the host platform (kd.bos), plain and in memory: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

/**
 * Has no members in this stub, while the platform's args carry the entry property and the deleted
 * row indexes.
 */
public class AfterDeleteRowEventArgs {
}
