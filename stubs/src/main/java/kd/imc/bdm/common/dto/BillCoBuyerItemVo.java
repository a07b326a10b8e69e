/*
 * Replacement for the sibling base-data module's co-buyer of an estate sale (not available here): a buyer who
 * buys together with the bill's buyer (special type E05). The code here hands co-buyers on as they are.
 */
package kd.imc.bdm.common.dto;

/**
 * A co-buyer of an estate sale.
 */
public class BillCoBuyerItemVo {
}
