/*
 * Replacement for the sibling base-data module's field checks of invoices (not available here).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Checks of receivers' phones and of buyers' certificates.
 */
public class InvoiceValidHelper {

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobile(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * Checks the certificate number against its type: a resident identity card ("201") has 17 digits and a
     * digit or X. Other types are not checked here.
     */
    public static void validateCardNoInfo(String cardType, String cardNo) {
        if ("201".equals(cardType) && (cardNo == null || !cardNo.matches("\\d{17}[0-9Xx]"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("证件号码%s与证件类型不符", "InvoiceValidHelper_0",
                    "imc-bdm-common"), cardNo));
        }
    }
}
