// Stand-in for the host platform (kd.bos), plain and in memory: confirm callback (the view calls the plug-in's confirmCallBack).
package kd.bos.form;

public interface IConfirmCallBack {
}
