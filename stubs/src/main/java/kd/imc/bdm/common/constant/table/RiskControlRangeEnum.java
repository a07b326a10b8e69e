/*
 * Replacement for the sibling base-data module's risk-control ranges (not available here): the forms a
 * risk-control config can apply to ("range" of bdm_risk_control_config) and, per form, which of its fields
 * fill the fields of a risk-control record (sim_risk_control_record).
 */
package kd.imc.bdm.common.constant.table;

import com.google.common.collect.ImmutableMap;

/**
 * Forms under risk control, with the record-field to form-field map.
 */
public enum RiskControlRangeEnum {

    SIM_ORIGINAL_BILL("sim_original_bill", "orgid"),
    SIM_INVOICE_WAIT("sim_invoice_wait", "orgid"),
    SIM_VAT_INVOICE("sim_vatinvoice", "orgid"),
    SIM_RED_CONFIRM_BILL("sim_red_confirm_bill", "org");

    private final String formId;
    private final ImmutableMap<String, String> recordMap;

    RiskControlRangeEnum(String formId, String orgField) {
        this.formId = formId;
        this.recordMap = ImmutableMap.<String, String>builder()
                .put("bizorg", orgField)
                .put("bizno", "billno")
                .put("totalamount", "totalamount")
                .put("buyername", "buyername")
                .put("buyertaxno", "buyertaxno")
                .build();
    }

    public static RiskControlRangeEnum getRiskControlRangeEnumByFormId(String formId) {
        for (RiskControlRangeEnum range : values()) {
            if (range.formId.equals(formId)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Record field name to the form's field name.
     */
    public ImmutableMap<String, String> getRecordMap() {
        return recordMap;
    }
}
