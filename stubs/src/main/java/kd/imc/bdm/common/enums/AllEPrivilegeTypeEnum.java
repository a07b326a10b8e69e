/*
 * Replacement for the sibling base-data module's all-electronic tax-privilege contents (not available here): the
 * text kept in an item's "zzstsgl" field.
 */
package kd.imc.bdm.common.enums;

/**
 * Tax-privilege contents of all-electronic invoice items.
 */
public enum AllEPrivilegeTypeEnum {

    T_10("按5%简易征收减按1.5%计征");

    private final String name;

    AllEPrivilegeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
