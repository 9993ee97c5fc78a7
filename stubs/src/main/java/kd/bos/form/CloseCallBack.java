// Stand-in for the host platform (kd.bos), plain and in memory: close callback: the plug-in (or its class name) and the action id.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String className;
    private final String actionId;
    public CloseCallBack(String className, String actionId) { this.plugin = null; this.className = className; this.actionId = actionId; }
    public CloseCallBack(AbstractFormPlugin plugin, String actionId) { this.plugin = plugin; this.className = plugin.getClass().getName(); this.actionId = actionId; }
    public AbstractFormPlugin getPlugin() { return plugin; }
    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
}
