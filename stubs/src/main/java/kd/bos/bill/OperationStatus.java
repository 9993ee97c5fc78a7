// Stand-in for the host platform (kd.bos), plain and in memory: form operation status.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
