/*
 * Replacement for the sibling module's answer of the tax platform ("lqpt") to a query of red confirmations (not
 * available here): one page of them and the paging.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

/**
 * A page of red confirmations.
 */
public class RedConfirmDownloadHeadResponse {

    private List<RedConfirmDownloadHeadItem> list;
    private Integer pageNumber;
    private Integer pageSize;
    private Integer total;

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotal() {
        return total;
    }
}
