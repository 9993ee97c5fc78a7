/*
 * Tests the feedback button on the scp_chasing_plan list. Each test seeds two plans, CP1 and CP2,
 * for one supplier of the current partner and opens the list. Feedback needs exactly one selected
 * row. It runs the feedback operation, and only when that succeeds does it open the selected plan
 * for editing.
 */
package kd.scm.scp.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.scp.TestData;

/** The scp_chasing_plan list: feedback on one plan opens it for editing. */
class ScpChasingPlanListTest {
    /**
     * The first seeded plan, CP1, is expected at row 0 of the list.
     */
    private DynamicObject p1;
    private ListView v;

    @BeforeEach
    void seed() {
        // The partner id is taken from the partner-aware reset, and the supplier is tied to it so
        // that both plans are listed.
        Object partner = TestData.resetWithPartner().getPkValue();
        Object supplier = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner).getPkValue();
        p1 = TestData.save("scp_chasing_plan", "billno", "CP1", "supplier", supplier);
        TestData.save("scp_chasing_plan", "billno", "CP2", "supplier", supplier);
        v = ListView.openList("scp_chasing_plan");
    }

    @Test
    void feedbackOnOnePlanOpensItForEditing() {
        v.selectRows(0);
        v.clickItem("bar_feedback");
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        assertEquals("scp_chasing_plan", shown.getFormId());
        assertEquals(p1.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The opened bill carries a custom parameter that marks it as opened for feedback.
        assertEquals("feedback", shown.getCustomParam("feedback"));
    }

    @Test
    void feedbackIsRefusedForSeveralOrNoPlansAndOpensNothingOnFailure() {
        // Two rows selected, and then none, each add the same tip.
        v.selectRows(0, 1);
        v.clickItem("bar_feedback");
        v.selectRows();
        v.clickItem("bar_feedback");
        assertEquals(Arrays.asList("一次只能选择单个追料计划反馈。", "一次只能选择单个追料计划反馈。"), v.tips);

        // A validator that fails the feedback operation for every bill makes the operation fail,
        // so no bill is opened.
        OperationServiceHelper.setValidator("scp_chasing_plan", "feedback",
            (bill, r) -> r.addErrorInfo(new OperateErrorInfo("no", ErrorLevel.Error, bill.getPkValue())));
        v.selectRows(0);
        v.clickItem("bar_feedback");
        assertTrue(v.shownForms.isEmpty());
    }
}
