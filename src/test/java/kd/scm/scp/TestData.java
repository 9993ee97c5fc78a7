/*
 * Seeds MemoryStore with records for tests. resetWithPartner clears the store and links the
 * default user to a new business partner, which the partner filters read. save and create build
 * objects from alternating field and value arguments, addRow adds entry rows, and param records a
 * parameter setting. Call resetWithPartner first, since it wipes everything saved before.
 */
package kd.scm.scp;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

/** Seeds the stand-in's store for the jobs' tests. */
public final class TestData {

    private TestData() {
    }

    /** Empties the store and gives the current user (MemoryStore.DEFAULT_USER_ID) a business partner, returned. */
    public static DynamicObject resetWithPartner() {
        MemoryStore.reset();
        DynamicObject partner = save("bd_bizpartner", "number", "P1", "name", "Partner 1");
        // The link record ties MemoryStore.DEFAULT_USER_ID to the partner's pk, so partner-based
        // filters treat the user as belonging to it.
        save("pbd_bizpartneruser", "user", MemoryStore.DEFAULT_USER_ID, "bizpartner", partner.getPkValue());
        return partner;
    }

    /** A new object of the entity with the given field/value pairs (a basedata field takes a pk), saved and returned. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = create(entity, fieldValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new object of the entity with the given field/value pairs, not saved. */
    public static DynamicObject create(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fieldValues);
        return obj;
    }

    /** Adds a row with the given field/value pairs to an entry of the object and returns it. */
    public static DynamicObject addRow(DynamicObject obj, String entry, Object... fieldValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        set(row, fieldValues);
        return row;
    }

    /** Turns a parameter on: a settings record read by the shared library's parameter readers. */
    public static void param(String appId, String key, String value) {
        // Each call saves a new record, so setting the same key twice leaves two records.
        save("scm_paramsetting", "appid", appId, "paramkey", key, "paramvalue", value, "org", 0L);
    }

    private static void set(DynamicObject obj, Object... fieldValues) {
        // Arguments are read in pairs, name then value; an odd count makes fieldValues[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /** The bill numbers of the rows a list shows, in order. */
    public static List<String> billnos(ListView list) {
        List<String> out = new ArrayList<>();
        // Bill numbers come in the order getRows returns the rows.
        for (DynamicObject row : list.getRows()) {
            out.add(row.getString("billno"));
        }
        return out;
    }
}
