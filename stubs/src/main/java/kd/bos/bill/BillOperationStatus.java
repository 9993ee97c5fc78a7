// Stand-in for the host platform (kd.bos), plain and in memory: bill operation status.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW }
