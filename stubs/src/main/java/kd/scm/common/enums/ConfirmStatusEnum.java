// Replacement for the shared supply-chain library (kd.scm.common): confirm status codes (B confirmed).
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    CONFIRM("B");

    private final String val;

    ConfirmStatusEnum(String val) { this.val = val; }

    public String getVal() { return val; }
}
