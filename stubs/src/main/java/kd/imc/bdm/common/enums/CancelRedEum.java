/* Replacement for the sibling base-data module's cancel/red kinds (not available here). */
package kd.imc.bdm.common.enums;

public enum CancelRedEum {

    CANCEL_INVOICE
}
