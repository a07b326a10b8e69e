package kd.imc.sim.billcenter.domain;

/**
 * Approval-flow notice sent by a front system: whose approval (wxOpenId) and which flow (flowNo).
 */
public class ApprovalProcessFlowVO {

    private String wxOpenId;
    private String flowNo;
    private String systemCode;

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    public String getFlowNo() {
        return flowNo;
    }

    public void setFlowNo(String flowNo) {
        this.flowNo = flowNo;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }
}
