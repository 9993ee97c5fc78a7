// Stand-in for the host platform (kd.bos), plain and in memory: message box options; Toast has the value of MessageBoxResult.Yes.
package kd.bos.form;

public enum MessageBoxOptions {
    OK(1), OKCancel(2), YesNo(3), Toast(6);
    private final int value;
    MessageBoxOptions(int value) { this.value = value; }
    public int getValue() { return value; }
}
