/* Replacement for the sibling base-data module's merge request (not available here): the bills to merge and how. */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Original bills to merge into invoice-ready bills.
 */
public class MergeRequestDTO {

    private DynamicObject[] bills;

    /**
     * The machine number of the device that will issue.
     */
    private String jqbh;

    /**
     * Whether bills that may go on one invoice are merged.
     */
    private boolean mergeBill;

    /**
     * Whether rows of the same goods are merged.
     */
    private boolean mergeBillDetail;

    public DynamicObject[] getBills() {
        return bills;
    }

    public String getJqbh() {
        return jqbh;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    /**
     * Builds a request step by step.
     */
    public static class Builder {

        private final MergeRequestDTO request = new MergeRequestDTO();

        public Builder mergeBill(boolean mergeBill) {
            request.mergeBill = mergeBill;
            return this;
        }

        /** A null flag does not merge rows. */
        public Builder mergeBillDetail(Boolean mergeBillDetail) {
            request.mergeBillDetail = Boolean.TRUE.equals(mergeBillDetail);
            return this;
        }

        public Builder setJqbh(String jqbh) {
            request.jqbh = jqbh;
            return this;
        }

        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        public MergeRequestDTO build() {
            return request;
        }
    }
}
