/*
 * Holds bill state codes as stored in the billstatus field; only the draft state is defined.
 */
package kd.scm.scp.common.enums;

/**
 * @Description 单据状态
 */
public enum BillStatus {

    /** 暂存 */
    SAVE("A");

    private final String val;

    BillStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
