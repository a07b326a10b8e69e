/* Stand-in for the host platform's form statuses: how a bill is opened. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
