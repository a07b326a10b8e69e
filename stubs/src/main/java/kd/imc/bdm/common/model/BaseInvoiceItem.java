/*
 * Replacement for the sibling base-data module's invoice row bean (not available here): a row of an invoice's
 * "items" as a bean, with the fields named after the row's record fields; the checks here read none of them.
 */
package kd.imc.bdm.common.model;

/**
 * An invoice row.
 */
public class BaseInvoiceItem {
}
