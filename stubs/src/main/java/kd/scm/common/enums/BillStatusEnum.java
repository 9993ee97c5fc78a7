// Replacement for the shared supply-chain library (kd.scm.common): bill status codes.
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String val;

    BillStatusEnum(String val) { this.val = val; }

    public String getVal() { return val; }
}
