// Stand-in for the host platform (kd.bos), plain and in memory: parameters of a base-data form to show.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
