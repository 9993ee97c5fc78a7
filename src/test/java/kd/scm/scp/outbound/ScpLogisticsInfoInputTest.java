/*
 * Checks the logistics entry forms scp_loginfo and scp_invloginfo, opened with bill ids in
 * pkidcoll and the bill entity in ENTRY_KEY. They show one row per bill with the bill's log rows
 * nested under it. For scp_saloutstock only the current partner's bills are listed. Saving
 * validates every bill row and reports all problems before writing anything, then writes the log
 * rows back and reloads them. Typing a waybill number picks the carrier whose pattern matches it.
 */
package kd.scm.scp.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

class ScpLogisticsInfoInputTest {
    /**
     * Fixed ship dates; D2 falls two days after D1, so it passes as an expected arrival date where
     * an earlier one fails.
     */
    private static final Date D1 = new GregorianCalendar(2024, 0, 10).getTime();
    private static final Date D2 = new GregorianCalendar(2024, 0, 12).getTime();
    private DynamicObject partner;
    private DynamicObject sf;
    private DynamicObject yt;

    @BeforeEach
    void seed() {
        partner = TestData.resetWithPartner();
        // Each pattern is a regular expression matched against waybill numbers to pick the
        // carrier: sf needs its prefix and eight digits, yt its prefix and any digits.
        sf = TestData.save("bd_logisticscompany", "number", "sf01", "name", "SF", "pattern", "SF\\d{8}");
        yt = TestData.save("bd_logisticscompany", "number", "yt01", "name", "YT", "pattern", "YT\\d+");
    }

    /** A stored bill of the partner (or another) with log rows: waybill numbers, carrier yt, date D1. */
    private DynamicObject bill(String entity, String billno, Object partnerId, String... waybills) {
        DynamicObject b = TestData.create(entity, "billno", billno, "bizpartner", partnerId);
        for (String w : waybills) {
            TestData.addRow(b, "logentryentity", "logbillno", w, "logsupplier", yt.getPkValue(), "logdate", D1);
        }
        SaveServiceHelper.save(new DynamicObject[] { b });
        return b;
    }

    /**
     * pkidcoll is set only when bills are given and ENTRY_KEY only when it is not null; with
     * neither, the form opens with no rows.
     */
    private static FormView open(String form, String entryKey, DynamicObject... bills) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(form);
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        if (ids.length > 0) {
            p.setCustomParam("pkidcoll", ids);
        }
        if (entryKey != null) {
            p.setCustomParam("ENTRY_KEY", entryKey);
        }
        return FormView.open(p);
    }

    /**
     * Reloads the stored bill so assertions see what the form saved, not its own model.
     */
    private static DynamicObjectCollection logs(String entity, DynamicObject b) {
        return BusinessDataServiceHelper.loadSingle(b.getPkValue(), entity).getDynamicObjectCollection("logentryentity");
    }

    @Test
    void opensOneRowPerBillOfThePartnerWithItsLogRows() {
        DynamicObject mine = bill("scp_saloutstock", "SO-1", partner.getPkValue(), "YT1", "YT2");
        // The second bill belongs to partner 0, so a scp_saloutstock form lists only the partner's
        // bill, with its log rows and carrier.
        DynamicObject other = bill("scp_saloutstock", "SO-9", 0L, "YT9");
        FormView v = open("scp_loginfo", "scp_saloutstock", mine, other);
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("SO-1", rows.get(0).getString("billno"));
        assertEquals(mine.getPkValue().toString(), rows.get(0).getString("billid"));
        DynamicObjectCollection logRows = rows.get(0).getDynamicObjectCollection("logentryentity");
        assertEquals("YT2", logRows.get(1).getString("logbillno"));
        assertEquals(yt.getPkValue(), logRows.get(1).getDynamicObject("logsupplier").getPkValue());

        // With pur_saloutstock as the entry key both bills are listed. Orders, invoices on
        // scp_invloginfo and receipts load the same way, and no ids give no rows.
        assertEquals(2, open("scp_loginfo", "pur_saloutstock", mine, other).getModel().getEntryRowCount("entryentity"));
        DynamicObject order = bill("scp_order", "PO-1", partner.getPkValue(), "YT5");
        assertEquals("PO-1", open("scp_loginfo", null, order).getModel().getValue("billno", 0));
        DynamicObject invoice = bill("scp_invoice", "IV-1", partner.getPkValue(), "YT6");
        assertEquals("IV-1", open("scp_invloginfo", "scp_invoice", invoice).getModel().getValue("billno", 0));
        DynamicObject receive = bill("scp_receive", "RC-1", partner.getPkValue(), "YT7");
        assertEquals("RC-1", open("scp_loginfo", "scp_receive", receive).getModel().getValue("billno", 0));
        assertEquals(0, open("scp_loginfo", null).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void saveChecksEveryRowThenWritesTheBills() {
        DynamicObject one = bill("scp_saloutstock", "SO-1", partner.getPkValue(), "YT1", "YT2");
        DynamicObject two = bill("scp_saloutstock", "SO-2", partner.getPkValue());
        FormView v = open("scp_loginfo", "scp_saloutstock", one, two);
        // SO-2's log row is deleted. SO-1 then gets sf as carrier and an arrival date earlier than
        // D1, and loses its second row, before saving with SO-2 selected.
        v.selectRows("entryentity", 1);
        v.getModel().deleteEntryRow("logentryentity", 0);
        v.selectRows("entryentity", 0);
        v.setValue("logsupplier", sf.getPkValue(), 0);
        v.setValue("logdelidate", new GregorianCalendar(2024, 0, 5).getTime(), 0);
        v.getModel().deleteEntryRow("logentryentity", 1);
        v.selectRows("entryentity", 1);
        v.clickItem("bar_save");
        // A failed save reports all of a bill's problems in one line: SO-1's first row lacks the
        // recipient phone and arrives before its ship date.
        assertEquals(Arrays.asList("物流信息录入失败", "第1行：“收件人电话”等字段未录入，“预计到货日期”不能早于“发货日期”。（单据编号：SO-1）\n"),
                v.messages);
        assertEquals(1, v.getModel().getEntryRowCount("logentryentity")); // an empty row to fill for SO-2
        v.clickItem("bar_save");
        // The second save fails on SO-2's blank row, which lacks carrier, waybill number and ship
        // date, and nothing is written: SO-1 still holds two stored rows.
        assertTrue(v.messages.get(3).contains("第1行：“物流公司、物流单号、发货日期”等字段未录入。（单据编号：SO-2）"));
        assertEquals(2, logs("scp_saloutstock", one).size());

        // Filling SO-2's row and giving SO-1 a phone and D2 as arrival date lets the save pass.
        v.setValue("logsupplier", yt.getPkValue(), 0);
        v.setValue("logbillno", "YT3", 0);
        v.setValue("logdate", D1, 0);
        v.selectRows("entryentity", 0);
        v.setValue("recphone", "13800000000", 0);
        v.setValue("logdelidate", D2, 0);
        v.clickItem("bar_save");
        assertEquals("物流信息保存成功。", v.messages.get(4));
        // SO-1 is rewritten to its one remaining row with sf and the phone, SO-2 gets YT3, and the
        // form shows the reloaded values.
        DynamicObjectCollection saved = logs("scp_saloutstock", one);
        assertEquals(1, saved.size());
        assertEquals("YT1", saved.get(0).getString("logbillno"));
        assertEquals(sf.getPkValue(), saved.get(0).getDynamicObject("logsupplier").getPkValue());
        assertEquals("13800000000", saved.get(0).getString("recphone"));
        assertEquals("YT3", logs("scp_saloutstock", two).get(0).getString("logbillno"));
        assertEquals("13800000000", v.getModel().getEntryEntity("entryentity").get(0)
                .getDynamicObjectCollection("logentryentity").get(0).getString("recphone")); // reloaded
    }

    @Test
    void waybillNumberPicksTheCarrier() {
        DynamicObject one = bill("scp_saloutstock", "SO-1", partner.getPkValue(), "YT1", "YT2");
        FormView v = open("scp_loginfo", "scp_saloutstock", one);
        // A number matching the sf pattern switches row 1 to sf while row 0 keeps yt.
        v.setValue("logbillno", "SF12345678", 1);
        assertEquals(sf.getPkValue(), ((DynamicObject) v.getModel().getValue("logsupplier", 1)).getPkValue());
        assertEquals(yt.getPkValue(), ((DynamicObject) v.getModel().getValue("logsupplier", 0)).getPkValue());
        // Numbers matching no pattern leave the carrier as it was.
        v.setValue("logbillno", "SF123", 0);
        v.setValue("logbillno", "ZZ0000000", 0);
        assertEquals(yt.getPkValue(), ((DynamicObject) v.getModel().getValue("logsupplier", 0)).getPkValue());
        // A carrier whose pattern is not a valid regular expression makes the next lookup end in a
        // tip naming that carrier.
        TestData.save("bd_logisticscompany", "number", "bad", "name", "Bad", "pattern", "([");
        v.setValue("logbillno", "ZZ0000001", 0);
        assertEquals(Arrays.asList("物流公司“Bad”的运单号规则无效，无法识别物流公司。"), v.tips);
    }
}
