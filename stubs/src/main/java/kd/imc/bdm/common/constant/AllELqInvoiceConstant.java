/*
 * Replacement for the sibling base-data module's all-electronic invoice constants (not available here): the
 * fields of the real-estate rows ("estatesales") and of the co-buyer rows ("cobuyers") of an invoice.
 */
package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Field lists of the all-electronic special-business rows.
 */
public class AllELqInvoiceConstant {

    /** Fields of a real-estate row for both sale and lease. */
    public static final List<String> ESTATETRING = Collections.unmodifiableList(Arrays.asList("saleestatecode",
            "saleprincename", "salecityname", "saledetailaddress", "salecrosscitysign", "saleestateid", "saleunit",
            "carbrandno"));

    /** Further fields of a real-estate sale row. */
    public static final List<String> ESTATESALESTRING = Collections.unmodifiableList(Arrays.asList(
            "onlinecontracteno", "salelandtaxno", "assessmenttaxamount", "actualtotalamount"));

    /** Further fields of a real-estate lease row. */
    public static final List<String> ESTATELEASESTRING = Collections.unmodifiableList(Arrays.asList(
            "leasestartdate", "leaseenddate"));

    /** Fields of a co-buyer row. */
    public static final List<String> COBUYERSTRING = Collections.unmodifiableList(Arrays.asList("cobuyer",
            "cobuyercardtype", "cobuyercardno"));
}
