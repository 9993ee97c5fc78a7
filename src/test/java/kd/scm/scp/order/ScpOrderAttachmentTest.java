/*
 * Tests syncing of supplier attachments on a purchase order view. Each upload to or removal from
 * supattachmentpanel calls the registered "manualorderuploadfile" service while CQSCM apiconfig is
 * true, then runs the pur_order attachsync operation. calls logs each step so the order can be
 * checked. A refused joint call undoes the upload or keeps the removed file, and shows an error
 * ending in the service message.
 */
package kd.scm.scp.order;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper.SceneHandler;
import kd.scm.scp.TestData;
import org.junit.jupiter.api.Test;

/** Purchase order: supplier attachments synced to the joint system. */
class ScpOrderAttachmentTest {

    /**
     * One "type:billno" entry per service call and one "attachsync" entry per operation run.
     */
    private final List<String> calls = new ArrayList<>();
    private DynamicObject order;

    private static Map<String, Object> file(String uid) {
        return Collections.singletonMap("uid", uid);
    }

    private static int stored(String uid) {
        // Counts stored attachments with that uid on pur_order's supplier panel, so 1 means kept
        // and 0 means absent or undone.
        return QueryServiceHelper.query("bos_attachment", "id", new QFilter[] {new QFilter("FNUMBER", "=", uid),
            new QFilter("FBillType", "=", "pur_order"), new QFilter("fattachmentpanel", "=", "supattachmentpanel")}).size();
    }

    private FormView open(boolean jointOk) {
        // An order with cfmstatus B and one normal line, reseeded on every open.
        order = OrderSeed.order("B", null, "");
        TestData.param("apiconfig", "CQSCM", "true");
        TestData.param("apiconfig", "XKSCM", "true");
        MemoryStore.registerService("manualorderuploadfile", (SceneHandler) (channel, rows, custom) -> {
            // Records the scene type and the first row's bill number, such as "A:PO-1" for an
            // upload.
            calls.add(custom.get("type") + ":" + rows.get(0).getString("billno"));
            Map<String, Object> r = new HashMap<>();
            r.put("success", jointOk);
            r.put("message", jointOk ? "" : "refused");
            return r;
        });
        // This validator only logs that attachsync ran and adds no error, so the operation always
        // passes.
        OperationServiceHelper.setValidator("pur_order", "attachsync", (bill, r) -> calls.add("attachsync"));
        return FormView.openBill("scp_order", order.getPkValue());
    }

    @Test
    void uploadSyncsAndSavesTheOrder() {
        FormView v = open(true);
        // logstatus is changed before the upload and is found stored afterwards, showing that the
        // upload saves the order.
        v.setValue("logstatus", "B");
        v.upload("supattachmentpanel", file("u1"));
        assertEquals(1, stored("u1"));
        assertEquals("[A:PO-1, attachsync]", calls.toString());
        assertEquals("B", OrderSeed.stored(order, "logstatus"));
        assertTrue(v.errors.isEmpty());

        v.removeAttachment("supattachmentpanel", file("u1"));
        assertEquals(0, stored("u1"));
        // The removal adds another service call and another attachsync, four entries in total.
        assertEquals(4, calls.size());
    }

    @Test
    void jointSystemRefusalUndoesUploadAndKeepsRemoved() {
        FormView v = open(false);
        v.upload("supattachmentpanel", file("u1"));
        // The refused upload leaves no stored file.
        assertEquals(0, stored("u1"));
        assertEquals("附件上传失败：refused", v.errors.get(0));

        calls.clear();
        // With CQSCM off the service is skipped, only attachsync runs and the upload is kept.
        TestData.param("apiconfig", "CQSCM", "false");
        v.upload("supattachmentpanel", file("u2"));
        assertEquals(1, stored("u2"));
        assertEquals("[attachsync]", calls.toString());
        TestData.param("apiconfig", "CQSCM", "true");
        // With CQSCM on again, the refused removal keeps the file and adds a second error.
        v.removeAttachment("supattachmentpanel", file("u2"));
        assertEquals(1, stored("u2"));
        assertEquals("附件删除失败：refused", v.errors.get(1));
    }
}
