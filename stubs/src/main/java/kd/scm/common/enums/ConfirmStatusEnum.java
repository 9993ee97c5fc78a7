// Replacement for the shared supply-chain library (kd.scm.common): confirm status codes (A to confirm, B confirmed, C rejected).
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    TOCONFIRM("A"), CONFIRM("B"), REJECT("C");

    private final String val;

    ConfirmStatusEnum(String val) { this.val = val; }

    public String getVal() { return val; }
}
