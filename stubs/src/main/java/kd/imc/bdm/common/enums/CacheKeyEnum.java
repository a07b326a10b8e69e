/*
 * Replacement for the sibling base-data module's setting keys (not available here): each names a row of the
 * config entity imc_config by its type and key.
 */
package kd.imc.bdm.common.enums;

/**
 * Settings read through ImcConfigUtil.getValue(CacheKeyEnum).
 */
public enum CacheKeyEnum {

    /** "1": volume invoices are also issued as PDF, so their receiver's phone and mail are kept. */
    VOLUME_INVOICE_CREATE_PDF("volume_invoice", "create_pdf");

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
