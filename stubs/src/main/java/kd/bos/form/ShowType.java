// Stand-in for the host platform (kd.bos), plain and in memory: show type.
package kd.bos.form;

public enum ShowType { MainNewTabPage, Modal, NonModal }
