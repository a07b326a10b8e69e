/*
 * Replacement for the sibling base-data module's privilege policies of all-electronic invoices (not available
 * here): the policy texts a line's privilege content holds.
 */
package kd.imc.bdm.common.enums;

/**
 * Privilege policies of all-electronic invoice lines.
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
