// Stand-in for the host platform (kd.bos), plain and in memory: confirm listener: callback id and the plug-in to answer (null: the plug-in that asked).
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;
    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }
    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) { this.callBackId = callBackId; this.plugin = plugin; }
    public String getCallBackId() { return callBackId; }
    public AbstractFormPlugin getPlugin() { return plugin; }
}
