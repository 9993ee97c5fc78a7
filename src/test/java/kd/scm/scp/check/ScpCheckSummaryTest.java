/*
 * Checks how the summary tab of a check bill picks a summary plan and rebuilds summentryentity by
 * grouping entryentity1 rows on the plan's dimension field and totalling its sum fields. Seed
 * resets the store and saves one unit and two materials, and the helpers build plans and bills on
 * top of them. Which plans apply depends on the bill's checksource: source "1" takes the default
 * non-ecommerce plan on open, while source "3" stays without a plan until an ecommerce plan is
 * picked through the config dialog.
 */
package kd.scm.scp.check;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

/** Summary tab of the check bill (ScpCheckSumEditPlugin): plans applied and summentryentity rebuilt from entryentity1. */
class ScpCheckSummaryTest {

    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject pcs;

    @BeforeEach
    void seed() {
        TestData.resetWithPartner();
        pcs = TestData.save("bd_measureunits", "number", "PCS");
        m1 = TestData.save("bd_material", "number", "M1");
        m2 = TestData.save("bd_material", "number", "M2");
    }

    /**
     * Each plan gets exactly one dimension row and one sum row per listed field. Its name is the
     * dimension, so two plans can share a name.
     */
    private static DynamicObject plan(boolean ecommerce, boolean isDefault, String dim, String... sums) {
        DynamicObject p = TestData.create("pur_summaryplan", "name", dim, "sourcebill", "scp_check", "sourcebillentrykey", "entryentity1",
                "ecommerce", ecommerce, "isdefault", isDefault);
        TestData.addRow(p, "dimentry", "dimfield", dim);
        for (String s : sums) {
            TestData.addRow(p, "sumentry", "sumfield", s);
        }
        SaveServiceHelper.save(new DynamicObject[]{p});
        return p;
    }

    /**
     * The three rows group as M1 with qty 2 + 3 = 5 and amount 20 + 30 = 50, M2 with 1 and 5. By
     * unit, all rows share PCS, giving 6 and 55.
     */
    private DynamicObject check(String checksource) {
        DynamicObject bill = TestData.create("scp_check", "billno", "DZ1", "billstatus", "A", "checksource", checksource);
        TestData.addRow(bill, "entryentity1", "material1", m1.getPkValue(), "unit1", pcs.getPkValue(), "qty1", 2, "actchecktaxamount", 20);
        TestData.addRow(bill, "entryentity1", "material1", m1.getPkValue(), "unit1", pcs.getPkValue(), "qty1", 3, "actchecktaxamount", 30);
        TestData.addRow(bill, "entryentity1", "material1", m2.getPkValue(), "unit1", pcs.getPkValue(), "qty1", 1, "actchecktaxamount", 5);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** The summary rows as "dimension pk:qty:amount " strings. */
    private static String summary(FormView v, String dim) {
        String s = "";
        for (DynamicObject r : v.getModel().getEntryEntity("summentryentity")) {
            // The dimension is read from the summ-prefixed copy of the source field, and decimals
            // are cut to int. Each group ends with a space, so the expected strings carry a
            // trailing space.
            s += r.getString("summ" + dim) + ":" + r.getBigDecimal("summqty1").intValue() + ":" + r.getBigDecimal("summactchecktaxamount").intValue() + " ";
        }
        return s;
    }

    @Test
    void defaultPlanOnBindHandChoiceAndSummaryTab() {
        // A non-default unit plan that totals only qty. It is never picked here, because the
        // default and the hand choice point elsewhere.
        plan(false, false, "unit1", "qty1");
        DynamicObject byMaterial = plan(false, true, "material1", "qty1", "actchecktaxamount");
        DynamicObject byUnit = plan(false, false, "unit1", "qty1", "actchecktaxamount");
        FormView v = FormView.openBill("scp_check", check("1").getPkValue());
        // The plan field holds the chosen plan's primary key as a string, set while the bill
        // binds.
        assertEquals(byMaterial.getPkValue().toString(), v.getModel().getValue("summaryplan"));
        assertEquals(m1.getPkValue() + ":5:50 " + m2.getPkValue() + ":1:5 ", summary(v, "material1"));
        // Only the summary column for the plan's dimension is shown.
        assertTrue(v.isVisible("summmaterial1"));
        assertFalse(v.isVisible("summunit1"));

        // Choosing the unit plan by hand regroups at once into one PCS row and swaps which summary
        // column is visible.
        v.setValue("summaryplan", byUnit.getPkValue().toString());
        assertEquals(byUnit.getPkValue().toString(), v.getModel().getValue("summaryplan"));
        assertEquals(pcs.getPkValue() + ":6:55 ", summary(v, "unit1"));
        assertTrue(v.isVisible("summunit1"));
        assertFalse(v.isVisible("summmaterial1"));

        // Selecting the summary tab goes back to the default plan and rebuilds the material
        // grouping, dropping the hand choice.
        v.selectTab("tabap", "tabpageapsum");
        assertEquals(byMaterial.getPkValue().toString(), v.getModel().getValue("summaryplan"));
        assertEquals(m1.getPkValue() + ":5:50 " + m2.getPkValue() + ":1:5 ", summary(v, "material1"));
    }

    @Test
    void summaryConfigDialogAndNoPlan() {
        plan(false, true, "material1", "qty1", "actchecktaxamount");
        FormView v = FormView.openBill("scp_check", check("3").getPkValue());
        // For source "3" the only plan is non-ecommerce, so the plan stays empty and no summary
        // rows are built.
        assertEquals("", v.getModel().getValue("summaryplan"));
        assertEquals(0, v.getModel().getEntryRowCount("summentryentity"));

        v.invokeOperation("summaryconfig");
        FormShowParameter p = v.shownForms.get(0);
        assertEquals("pur_summary_create", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        Map<String, Object> c = p.getCustomParams();
        assertEquals("scp_check", c.get("sourcebill"));
        assertEquals("entryentity1", c.get("sourcebillentrykey"));
        // For this checksource the dialog is told to work with ecommerce plans.
        assertEquals("1", c.get("ecommerce"));

        DynamicObject ec = plan(true, true, "unit1", "qty1", "actchecktaxamount");
        // A close with success false leaves the plan unset, even though an ecommerce default now
        // exists.
        v.closeShown(0, Collections.singletonMap("success", Boolean.FALSE));
        assertEquals("", v.getModel().getValue("summaryplan"));
        // Only a successful close makes the bill take the ecommerce default plan and summarize by
        // unit, 6 and 55.
        v.closeShown(0, Collections.singletonMap("success", Boolean.TRUE));
        assertEquals(ec.getPkValue().toString(), v.getModel().getValue("summaryplan"));
        assertEquals(pcs.getPkValue() + ":6:55 ", summary(v, "unit1"));
    }
}
