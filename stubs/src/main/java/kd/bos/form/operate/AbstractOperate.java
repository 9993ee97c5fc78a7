// Stand-in for the host platform (kd.bos), plain and in memory: an operation being run.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    public AbstractOperate(String operateKey) { this.operateKey = operateKey; }
    public String getOperateKey() { return operateKey; }
}
