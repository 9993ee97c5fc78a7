/*
 * Checks the modal scp_entryserialnumber dialog opened from a material row of a saved outbound
 * bill, whose serial numbers are kept in a sbs_billsnrelation keyed to that row. The enter item
 * loads the row's keys and stored numbers; the check item shows them read-only. Batch generation
 * asks sbs_batchcreatesn only for the shortfall against the row quantity and continues the
 * numbering, and selection fills blank rows before appending.
 */
package kd.scm.scp.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

class ScpEntrySerialNumberTest {
    private DynamicObject org;
    private DynamicObject mat;
    private DynamicObject bill;
    private FormView billView;

    @BeforeEach
    void seed() {
        // Each test starts from a reset store with a partner. Row 0 has only a quantity of 1,
        // while row 1 carries material M1 in pcs with quantity 10.
        TestData.resetWithPartner();
        org = TestData.save("bos_org", "number", "O1");
        DynamicObject pcs = TestData.save("bd_measureunits", "number", "pcs");
        mat = TestData.save("bd_material", "number", "M1", "baseunit", pcs.getPkValue());
        bill = TestData.create("scp_saloutstock", "billno", "SO-1", "billstatus", "A", "org", org.getPkValue());
        TestData.addRow(bill, "materialentry", "qty", BigDecimal.ONE);
        TestData.addRow(bill, "materialentry", "material", mat.getPkValue(), "unit", pcs.getPkValue(),
                "basicunit", pcs.getPkValue(), "qty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        // The relation ties serial numbers to one bill row by billtype, entrykey, billid and
        // entryid. Here three numbers belong to row 1, each with org as invorg.
        DynamicObject rel = TestData.create("sbs_billsnrelation", "billtype", "scp_saloutstock", "entrykey",
                "materialentry", "billid", bill.getPkValue(), "entryid", row(1).getPkValue());
        for (String sn : new String[] { "M1000001", "M1000002", "M1000003" }) {
            TestData.addRow(rel, "entryentity", "snnumber", sn, "invorg", org.getPkValue(), "remark", "r" + sn);
        }
        SaveServiceHelper.save(new DynamicObject[] { rel });
        billView = FormView.openBill("scp_saloutstock", bill.getPkValue());
    }

    private DynamicObject row(int i) {
        return bill.getDynamicObjectCollection("materialentry").get(i);
    }

    /**
     * Always selects row 1 and clicks the item, then checks that the last form shown is the modal
     * dialog and returns that dialog's view.
     */
    private FormView openFor(String item) {
        billView.selectRows("materialentry", 1);
        billView.clickItem(item);
        FormShowParameter p = billView.shownForms.get(billView.shownForms.size() - 1);
        assertEquals("scp_entryserialnumber", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        return billView.lastShown();
    }

    @Test
    void opensWithTheRowAndItsSavedNumbers() {
        // With two rows selected, the item gives the select-one-saved-row tip and opens nothing.
        billView.selectRows("materialentry", 0, 1);
        billView.clickItem("entersnnumber");
        assertEquals(Arrays.asList("请选择已保存单据的一行物料。"), billView.tips);
        // For row 1 the dialog carries the bill keys, material M1, quantity 10 and the three
        // stored numbers, is unchanged, and has OK enabled.
        FormView sn = openFor("entersnnumber");
        IDataModel m = sn.getModel();
        assertEquals(bill.getPkValue(), m.getValue("billid"));
        assertEquals("scp_saloutstock", m.getValue("billtype"));
        assertEquals("materialentry", m.getValue("entrykey"));
        assertEquals(row(1).getPkValue(), m.getValue("entryid"));
        assertEquals(mat.getPkValue(), ((DynamicObject) m.getValue("material")).getPkValue());
        assertEquals(10, m.getValue("qty"));
        assertEquals(3, m.getEntryRowCount("entryentity"));
        assertEquals("M1000002", m.getValue("snnumber", 1));
        assertEquals(org.getPkValue(), ((DynamicObject) m.getValue("invorg", 0)).getPkValue());
        assertTrue(!m.getDataChanged() && sn.isEnabled("btnok"));

        // The check item opens the same dialog read-only: generation, selection, OK and the
        // content panel are all disabled.
        FormView check = openFor("checksnnumber");
        for (String key : new String[] { "batchgenerate", "selectsn", "btnok", "contentpanel" }) {
            assertFalse(check.isEnabled(key), key);
        }
    }

    @Test
    void generatesTheShortfallAndTakesSelectedNumbers() {
        FormView sn = openFor("entersnnumber");
        IDataModel m = sn.getModel();
        // A new fourth row takes org as its invorg.
        m.createNewEntryRow("entryentity");
        assertEquals(org.getPkValue(), ((DynamicObject) m.getValue("invorg", 3)).getPkValue());

        // The shortfall passed to sbs_batchcreatesn counts filled numbers only: 10 minus 3 gives
        // 7, while the dialog's own qty stays 10. Returning 7 fills the blank row 3 and appends
        // six more, continuing from M1000003 to M1000010 for ten rows in all.
        sn.invokeOperation("batchgenerate");
        FormShowParameter ask = sn.shownForms.get(0);
        assertEquals("sbs_batchcreatesn", ask.getFormId());
        assertEquals(7, ask.getCustomParams().get("qty"));
        assertEquals(10, sn.getFormShowParameter().getCustomParams().get("qty"));
        Map<String, Object> back = new HashMap<>();
        back.put("qty", 7);
        back.put("invorg", org.getPkValue());
        sn.closeShown(0, back);
        assertEquals(10, m.getEntryRowCount("entryentity"));
        assertEquals("M1000004", m.getValue("snnumber", 3));
        assertEquals("M1000010", m.getValue("snnumber", 9));
        assertEquals(org.getPkValue(), ((DynamicObject) m.getValue("invorg", 9)).getPkValue());

        // With ten numbers for a quantity of 10, generation is refused with a tip and opens no
        // form.
        sn.invokeOperation("batchgenerate");
        assertEquals(Arrays.asList("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。"), sn.tips);
        assertEquals(1, sn.shownForms.size());

        // Row 4 is blanked before selecting. The returned numbers are used in map order, so X1
        // fills row 4 along with its remark and X2 is appended as row 10.
        m.setValue("snnumber", "", 4);
        sn.invokeOperation("selectsn");
        assertEquals("sbs_selectedsn", sn.shownForms.get(1).getFormId());
        Map<String, Map<String, Object>> chosen = new LinkedHashMap<>();
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("remark", "picked");
        attrs.put("dimlot", "L1");
        chosen.put("X1", attrs);
        chosen.put("X2", new HashMap<>());
        sn.closeShown(1, chosen);
        assertEquals("X1", m.getValue("snnumber", 4));
        assertEquals("picked", m.getValue("remark", 4));
        assertEquals("X2", m.getValue("snnumber", 10));
    }
}
