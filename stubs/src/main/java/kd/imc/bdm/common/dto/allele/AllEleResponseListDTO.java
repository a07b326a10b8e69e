/*
 * Replacement for the sibling base-data module's list reply of the all-electronic services (not available here):
 * error code and description, one page of data and its paging.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * A page of a list reply.
 */
public class AllEleResponseListDTO<T> {

    private String errcode;
    private String description;
    private List<T> data;
    private Integer pageNo;
    private Integer pageSize;
    private Integer totalElement;

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalElement(Integer totalElement) {
        this.totalElement = totalElement;
    }
}
