/*
 * Checks how BillMatchHelper applies rule settings to original bills. host writes two bills, 905
 * with buyer tax number B1 and 906 with B2. It also writes one scheme whose filter picks B1, a
 * default merge rule of org 2001, and two invoice settings: one filtered on B2 and one marked with
 * ischeck 1. Each test calls a helper method and reads the bills or the BillVo from the call's
 * arguments, or the returned map. Bills matching no filter get the default rule, address and bank,
 * while an unmatched invoice type stays null.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.sim.testsupport.HostRun;

/** MA7: rule defaults applied to original bills (split/merge rule, seller address and bank). */
class BillMatchHelperTest {

    private static final String HELPER = "kd.imc.sim.formplugin.match.BillMatchHelper#";
    /**
     * References to the two bills, in the order the rule test reads them back.
     */
    private static final String BILLS = "[{\"entity\":\"sim_original_bill\",\"id\":905},{\"entity\":\"sim_original_bill\",\"id\":906}]";

    @TempDir
    Path folder;

    private HostRun host() {
        // write returns the HostRun, so the stores are chained; filter_tag is JSON held as a
        // string, hence the doubled escapes.
        return new HostRun(folder)
                .write("sim_original_bill", "[{\"id\":905,\"billno\":\"OB905\",\"buyertaxno\":\"B1\"},{\"id\":906,\"billno\":\"OB906\",\"buyertaxno\":\"B2\"}]")
                .write("bdm_scheme_setting", "[{\"id\":401,\"org\":2001,\"datasource\":\"1\",\"status\":\"0\",\"priority2\":1,\"name\":\"B1 rule\","
                        + "\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"buyertaxno\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"B1\\\"]}]}\","
                        + "\"splitrulecode\":\"S01\",\"mergerule\":{\"id\":301,\"number\":\"M01\"}}]")
                .write("bdm_merge_rule_strategy", "[{\"id\":302,\"number\":\"M00\",\"isdefault\":true,\"createorg\":{\"id\":2001}}]")
                .write("sim_invoice_setting", "[{\"id\":501,\"ischeck\":\"0\",\"invoiceaddr\":\"Road 1 010-1\",\"openuserbank\":\"Bank 1 6222\","
                        + "\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"buyertaxno\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"B2\\\"]}]}\"},"
                        + "{\"id\":502,\"ischeck\":\"1\",\"invoiceaddr\":\"Default road\",\"openuserbank\":\"Default bank\"}]");
    }

    @Test
    void schemeMatchingTheBillSetsItsRulesOthersGetTheDefaults() throws Throwable {
        HostRun host = host();
        // Org 2001 and datasource 1 are the values scheme 401 carries; the bills are read back
        // from argument 1.
        host.call(HELPER + "matchSplitOrMergeRule", "2001", BILLS, "\"1\"");
        List<?> bills = (List<?>) host.outcome().getArgs().get(1);
        DynamicObject matched = (DynamicObject) bills.get(0);
        DynamicObject other = (DynamicObject) bills.get(1);
        assertEquals("S01", matched.getString("splitrule"));
        assertEquals(301L, matched.get("mergerule"));
        // Bill 906 fails the B1 filter, so it gets split rule 000000_s and org 2001's default
        // merge rule 302.
        assertEquals("000000_s", other.getString("splitrule"));
        assertEquals(302L, ((Number) other.get("mergerule")).longValue());
    }

    @Test
    void sellerAddressComesFromTheMatchingSettingElseTheDefault() throws Throwable {
        HostRun host = host();
        String settings = "[{\"entity\":\"sim_invoice_setting\",\"id\":501},{\"entity\":\"sim_invoice_setting\",\"id\":502}]";
        // Bill 906 has B2, so setting 501 applies; bill 905 meets no filter and takes the address
        // and bank of setting 502.
        host.call(HELPER + "matchSalerAddrAndBank", "{\"entity\":\"sim_original_bill\",\"id\":906}", settings);
        assertEquals("Road 1 010-1", ((DynamicObject) host.outcome().getArgs().get(0)).getString("saleraddr"));
        host.call(HELPER + "matchSalerAddrAndBank", "{\"entity\":\"sim_original_bill\",\"id\":905}", settings);
        assertEquals("Default bank", ((DynamicObject) host.outcome().getArgs().get(0)).getString("salerbank"));
    }

    @Test
    void invoiceTypeComesFromTheFirstEntryWhoseConditionTheBillMeets() throws Throwable {
        String entries = "[{\"entity\":\"bdm_invoicetype_manage\",\"id\":1,\"invoicetype\":\"004\",\"filter_tag\":"
                + "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"buyertaxno\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"B1\\\"]}]}\"},"
                + "{\"entity\":\"bdm_invoicetype_manage\",\"id\":2,\"invoicetype\":\"026\",\"filter_tag\":"
                + "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"buyertaxno\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"B2\\\"]}]}\"}]";
        HostRun host = host();
        // Entries are tried in order: B2 meets the second, and B3 meets none, which leaves the
        // invoice type null.
        host.call(HELPER + "matchInvoiceType", "{\"buyerTaxNo\":\"B2\"}", entries);
        assertEquals("026", ((BillVo) host.outcome().getArgs().get(0)).getInvoiceType());
        host.call(HELPER + "matchInvoiceType", "{\"buyerTaxNo\":\"B3\"}", entries);
        assertNull(((BillVo) host.outcome().getArgs().get(0)).getInvoiceType());
    }

    @Test
    void matchRuleOfAnotherOrgIsNotChosen() throws Throwable {
        // Setting 511 belongs to org 2002 and has the later modifytime; the bill's org 2001 must
        // still get 512, so a newer setting of another org does not win.
        HostRun host = new HostRun(folder)
                .write("bdm_match_ori_inv_setting", "[{\"id\":511,\"name\":\"other org\",\"redreason\":\"1\",\"createorg\":{\"id\":2002},"
                        + "\"modifytime\":\"2026-12-01 00:00:00\"},{\"id\":512,\"name\":\"own org\",\"redreason\":\"1\","
                        + "\"createorg\":{\"id\":2001},\"modifytime\":\"2026-11-01 00:00:00\"}]");
        Map<?, ?> configs = (Map<?, ?>) host.call(HELPER + "getMatchOriInvSettingConfig",
                "[{\"entity\":\"sim_match_bill\",\"id\":701,\"billno\":\"MB001\",\"orgid\":2001,\"redreason\":\"1\"}]");
        // The result map is keyed by the match bill's id, 701.
        assertEquals(512L, ((DynamicObject) configs.get(701L)).getPkValue());
    }
}
