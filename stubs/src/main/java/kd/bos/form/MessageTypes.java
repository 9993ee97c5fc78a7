// Stand-in for the host platform (kd.bos), plain and in memory: message type.
package kd.bos.form;

public enum MessageTypes { Default, Commit }
