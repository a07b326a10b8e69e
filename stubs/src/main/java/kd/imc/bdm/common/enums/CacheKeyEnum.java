/*
 * Replacement for the sibling base-data module's setting keys (not available here): each names a row of the
 * config entity "imc_config" by its type and key.
 */
package kd.imc.bdm.common.enums;

/**
 * Settings by type and key.
 */
public enum CacheKeyEnum {

    /**
     * "1": a red or voided invoice resets the bill-center records it was issued from.
     */
    BILL_CENTER_RED_BACK("bill_center", "red_back"),

    /**
     * "2": a red confirmation keeps no system source of its blue invoice (red bills are not called back).
     */
    CALLBACK_API_RED_BILL("callback", "api_red_bill"),

    /**
     * "1": a download rewrites the lines of a red confirmation that the buyer entered.
     */
    UPDATE_REDCONFIRM_BILL_ITEM("redconfirm", "update_bill_item"),

    /**
     * "0": failed issues send no error callback to the source system.
     */
    SIM_ERROR_CALLBACK("callback", "sim_error_callback"),

    /**
     * "1": volume invoices are also issued as PDF, so their receiver's phone and mail are kept.
     */
    VOLUME_INVOICE_CREATE_PDF("volume_invoice", "create_pdf"),

    /**
     * A JSON map of the bill's line fields to the invoice's line fields that take them where they are blank.
     */
    SIM_BILL_2_INV_ITEMS_MAPPING("sim_bill_2_inv", "items_mapping"),

    BDM_DOWNLOAD_LIMIT_FILE_NUM("bdm_download", "limit_file_num"),
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim_vatinvoice", "systemsource_from_buyer_red_info");

    private final String configType;

    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
