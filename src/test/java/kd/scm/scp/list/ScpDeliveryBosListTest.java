/*
 * Tests the promise-delivery list, where each tab of tabap picks bills by bill status, promise
 * status and shipped quantity, always inside the current partner. Each bill has one materialentry
 * row with a promise status, a shipped base qty and a promised base qty of 100. X1 matches several
 * tabs but belongs to another partner, so it never shows.
 */
package kd.scm.scp.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

/** The promise-delivery list (scp_scheduledelivery): the partner filter and the tabs of tabap. */
class ScpDeliveryBosListTest {

    /**
     * Saves one bill for the partner with a single material row. out is the shipped base qty and
     * promised is the promised base qty.
     */
    private static void bill(Object partner, String no, String status, String promise, int out, int promised) {
        DynamicObject b = TestData.create("scp_scheduledelivery", "billno", no, "billstatus", status, "bizpartner", partner);
        TestData.addRow(b, "materialentry", "promisestatus", promise, "sumoutstockbaseqty", new BigDecimal(out),
            "promisebasicqty", new BigDecimal(promised));
        SaveServiceHelper.save(new DynamicObject[] {b});
    }

    @Test
    void tabsChooseTheBillsOfTheCurrentPartner() {
        Object me = TestData.resetWithPartner().getPkValue();
        Object other = TestData.save("bd_bizpartner", "number", "P2").getPkValue();
        bill(me, "D1", "A", "A", 0, 100);
        bill(me, "D2", "B", "C", 0, 100);
        bill(me, "D3", "C", "A", 0, 100);
        bill(me, "D4", "C", "B", 40, 100);
        bill(me, "D5", "C", "D", 100, 100);
        bill(me, "D6", "B", "C", 0, 100);
        bill(other, "X1", "C", "A", 40, 100);

        ListView v = ListView.openList("scp_scheduledelivery");
        // Before any tab is picked, only D3 is listed: status C, promise status A and nothing
        // shipped. This is the same set the topromise tab shows.
        assertEquals(Arrays.asList("D3"), TestData.billnos(v));
        v.selectTab("tabap", "todo");
        assertEquals(Arrays.asList("D1", "D2", "D6"), TestData.billnos(v));
        v.selectTab("tabap", "todelivery");
        // todelivery picks D4, the one bill in status C that has shipped 40 of 100. D5 is fully
        // shipped and D3 has shipped nothing, so both are left out.
        assertEquals(Arrays.asList("D4"), TestData.billnos(v));
        v.selectTab("tabap", "havedelivery");
        // havedelivery picks the bills in status C that have shipped anything: D4 (40) and D5
        // (100).
        assertEquals(Arrays.asList("D4", "D5"), TestData.billnos(v));
        v.selectTab("tabap", "topromise");
        assertEquals(Arrays.asList("D3"), TestData.billnos(v));
        // an unknown tab leaves the partner filter alone
        v.selectTab("tabap", "all");
        assertEquals(Arrays.asList("D1", "D2", "D3", "D4", "D5", "D6"), TestData.billnos(v));
    }
}
