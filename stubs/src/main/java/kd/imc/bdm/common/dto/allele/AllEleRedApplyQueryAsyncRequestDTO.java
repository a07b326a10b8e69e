/*
 * Replacement for the sibling base-data module's asynchronous purpose-state query (not available here): a batch
 * of invoices when it is requested, the batch number when its answer is fetched.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * A batch of invoices whose purpose states are asked for.
 */
public class AllEleRedApplyQueryAsyncRequestDTO extends AllEleRequestDTO {

    private String optionAccountList;
    private String batchNo;
    private List<AllEleRedApplyQueryAsyncRequestItemDTO> list;
    private String combinePatch;
    private String channelType;

    public void setOptionAccountList(String optionAccountList) {
        this.optionAccountList = optionAccountList;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setList(List<AllEleRedApplyQueryAsyncRequestItemDTO> list) {
        this.list = list;
    }

    public void setCombinePatch(String combinePatch) {
        this.combinePatch = combinePatch;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }
}
