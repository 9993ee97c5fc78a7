// Replacement for the shared supply-chain library (kd.scm.common): check-mapping configuration (pur_checkmapping records: source bills whose lines are deductions).
package kd.scm.common.checkmapping;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurCheckMappingUtils {

    public static Set<String> getDeductBill() {
        Set<String> bills = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("pur_checkmapping", "srcbill", new QFilter("deduct", "=", true).toArray())) {
            bills.add(r.getString("srcbill"));
        }
        return bills.isEmpty() ? new HashSet<>(Arrays.asList("scp_claim", "pur_claim")) : bills;
    }
}
