// Stand-in for the host platform (kd.bos), plain and in memory: confirm type.
package kd.bos.form;

public enum ConfirmTypes { Default }
