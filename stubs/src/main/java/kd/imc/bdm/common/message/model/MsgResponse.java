/*
 * Replacement for the sibling base-data module's service reply (not available here): an error code ("0000"
 * success) and the reply's data as text.
 */
package kd.imc.bdm.common.message.model;

/**
 * A service reply.
 */
public class MsgResponse {

    private String errorCode;
    private String errorMsg;
    private String respData;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
