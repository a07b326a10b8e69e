/*
 * Replacement for the sibling base-data module's address helper (not available here): bills keep the bank with
 * the account, and the address with the telephone, in one text each ("Bank of X 6222001"); all-electronic invoices
 * take them apart.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Splits combined bank-and-account and address-and-telephone texts.
 */
public class AddressSplitHelper {

    private static final Pattern ACCOUNT_AT_END = Pattern.compile("^(.*?)\\s*([0-9][0-9\\- ]*[0-9]|[0-9])$");

    private static final Pattern TEL_AT_END = Pattern.compile("^(.*?)\\s*([0-9(（][0-9\\-()（）]*[0-9])$");

    /** (bank name, account): the account is the run of digits that ends the text; none leaves it "". */
    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        return split(ACCOUNT_AT_END, bankAndAccount);
    }

    /** (address, telephone): the telephone is the run of digits and dashes that ends the text. */
    public static Pair<String, String> splitAddressAndTel(String addressAndTel) {
        return split(TEL_AT_END, addressAndTel);
    }

    private static Pair<String, String> split(Pattern pattern, String text) {
        String value = text == null ? "" : text.trim();
        Matcher matcher = pattern.matcher(value);
        return matcher.matches() ? Pair.of(matcher.group(1).trim(), matcher.group(2).trim()) : Pair.of(value, "");
    }
}
