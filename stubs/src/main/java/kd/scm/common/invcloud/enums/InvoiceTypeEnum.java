// Replacement for the shared supply-chain library (kd.scm.common): invoice type numbers; 30 is the overseas / pro-forma invoice.
package kd.scm.common.invcloud.enums;

public enum InvoiceTypeEnum {
    INVOICETYPE30("30");

    private final String val;

    InvoiceTypeEnum(String val) { this.val = val; }

    public String getVal() { return val; }
}
