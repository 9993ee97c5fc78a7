// Stand-in for the host platform (kd.bos), plain and in memory: an operation of a form, with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option = OperateOption.create();
    public FormOperate(String operateKey) { super(operateKey); }
    public OperateOption getOption() { return option; }
}
