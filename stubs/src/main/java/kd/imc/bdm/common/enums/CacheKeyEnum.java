/* Replacement for the sibling base-data module's setting keys (not available here): each a type and key of imc_config. */
package kd.imc.bdm.common.enums;

public enum CacheKeyEnum {

    BDM_DOWNLOAD_LIMIT_FILE_NUM("bdm_download", "limit_file_num"),
    VOLUME_INVOICE_CREATE_PDF("sim_vatinvoice", "volume_invoice_create_pdf"),
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim_vatinvoice", "systemsource_from_buyer_red_info");

    private final String type;
    private final String key;

    CacheKeyEnum(String type, String key) {
        this.type = type;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
