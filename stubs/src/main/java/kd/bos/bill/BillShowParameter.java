/* Stand-in for the host platform's bill show parameter: the record (pk) a bill form opens, in which status. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    public void setPkId(Object pkId) {
        setCustomParam("pkId", pkId);
    }

    public void setStatus(OperationStatus status) {
        setCustomParam("status", status.name());
    }
}
