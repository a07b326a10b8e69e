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

    BDM_DOWNLOAD_LIMIT_FILE_NUM("bdm_download", "limit_file_num"),
    VOLUME_INVOICE_CREATE_PDF("sim_vatinvoice", "volume_invoice_create_pdf"),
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
