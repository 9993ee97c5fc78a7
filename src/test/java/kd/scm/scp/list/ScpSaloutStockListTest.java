/*
 * Tests the scp_saloutstock list. It covers batch revoke and its per-bill result, the guard that
 * refuses batch revoke when auto-receive is on, submit running one bill per batch, and the rows
 * left out by tarbilltype or by another person's contact. Each test resets the store with a
 * current partner. Every bill is saved for that partner, so the list shows it unless another rule
 * removes it.
 */
package kd.scm.scp.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

/** The scp_saloutstock list: revoke, the auto-receive guard, submit batches, the rows it shows. */
class ScpSaloutStockListTest {
    private DynamicObject partner;

    @BeforeEach
    void seed() {
        partner = TestData.resetWithPartner();
    }

    /**
     * Saves a bill for the partner. more holds extra field and value pairs set before the save, so
     * the count must be even.
     */
    private DynamicObject bill(String no, String status, Object... more) {
        DynamicObject b = TestData.create("scp_saloutstock", "billno", no, "billstatus", status, "bizpartner", partner.getPkValue());
        for (int i = 0; i < more.length; i += 2) {
            b.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /**
     * Reads the stored status, not the status in the list, so each check sees what the operation
     * saved.
     */
    private static String status(DynamicObject b) {
        return BusinessDataServiceHelper.loadSingle(b.getPkValue(), "scp_saloutstock").getString("billstatus");
    }

    @Test
    void revokeTakesEachSelectedBillBackAStage() {
        DynamicObject audited = bill("S1", "C");
        DynamicObject submitted = bill("S2", "B");
        DynamicObject draft = bill("S3", "A");
        ListView v = ListView.openList("scp_saloutstock");
        v.selectRows(0, 1, 2);
        v.clickItem("bar_revoke");

        // Audited and submitted bills are both taken to A. The draft stays A and reports an error.
        assertEquals("A", status(audited));
        assertEquals("A", status(submitted));
        assertEquals("A", status(draft));
        // One result covers the whole batch. It fails overall but lists the two bills it did
        // revoke, and one error tied to the draft's pk.
        OperationResult r = v.operationResults.get(0);
        assertFalse(r.isSuccess());
        assertEquals(Arrays.asList(audited.getPkValue(), submitted.getPkValue()), r.getSuccessPkIds());
        assertEquals(1, r.getAllErrorOrValidateInfo().size());
        OperateErrorInfo error = (OperateErrorInfo) r.getAllErrorOrValidateInfo().get(0);
        assertEquals(draft.getPkValue(), error.getPkValue());
        assertEquals("单据“S3”为暂存状态，无需撤销。", error.getMessage());
        // refreshed: the selection is gone
        assertTrue(v.getSelectedRows().isEmpty());
    }

    @Test
    void autoReceiveRefusesBatchRevokeButNotASingleBill() {
        DynamicObject s1 = bill("S1", "C");
        DynamicObject s2 = bill("S2", "C");
        // Turns on the isautoreceive parameter for the form id passed to TestData.param.
        TestData.param("eae607fb000143ac", "isautoreceive", "true");
        ListView v = ListView.openList("scp_saloutstock");
        v.selectRows(0, 1);
        v.clickItem("bar_revoke");
        // With auto-receive on, revoking two bills shows only a tip. No operation runs, and S1
        // keeps status C.
        assertEquals(Arrays.asList("采购方已启动自动收货功能，不允许批量撤销发货，请选择一张单进行操作。"), v.tips);
        assertTrue(v.operationResults.isEmpty());
        assertEquals("C", status(s1));

        // Revoking a single bill is still allowed, and only that bill changes.
        v.selectRows(1);
        v.clickItem("bar_revoke");
        assertEquals("A", status(s2));
        assertEquals("C", status(s1));
    }

    @Test
    void submitRunsOneBillPerBatch() {
        DynamicObject d1 = bill("S1", "A");
        ListView v = ListView.openList("scp_saloutstock");
        FormOperate op = new FormOperate("submit");
        // beforeDoOperation is fired by hand with an empty selection to read the batch size it
        // sets. Submit always runs one bill per batch.
        v.fire(p -> p.beforeDoOperation(new BeforeDoOperationEventArgs(op, v.getSelectedRows())));
        assertEquals("1", op.getOption().getVariableValue("batchop_batchsize"));

        v.selectRows(0);
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals("B", status(d1));
    }

    @Test
    void listLeavesOutTarBillType2AndOtherPersonsBills() {
        DynamicObject me = TestData.save("scp_bizperson", "user", MemoryStore.DEFAULT_USER_ID, "status", "C");
        DynamicObject colleague = TestData.save("scp_bizperson", "user", 999L, "status", "C");
        bill("S1", "A", "contacter", me.getPkValue());
        bill("S2", "A", "tarbilltype", "2");
        // S2 is left out because its tarbilltype is 2. S3 has tarbilltype 1 but the colleague as
        // contact, and is left out for that reason.
        bill("S3", "A", "tarbilltype", "1", "contacter", colleague.getPkValue());
        bill("S4", "A");
        assertEquals(Arrays.asList("S1", "S4"), TestData.billnos(ListView.openList("scp_saloutstock")));
    }
}
