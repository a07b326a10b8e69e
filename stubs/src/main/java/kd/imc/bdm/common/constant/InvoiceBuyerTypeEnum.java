/*
 * Replacement for the sibling base-data module's buyer types of invoice titles (not available here): the values of
 * the title's "buyertype" field (1 enterprise, 2 natural person, 3 public institution).
 */
package kd.imc.bdm.common.constant;

/**
 * Buyer types of invoice titles.
 */
public enum InvoiceBuyerTypeEnum {

    person("2");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
