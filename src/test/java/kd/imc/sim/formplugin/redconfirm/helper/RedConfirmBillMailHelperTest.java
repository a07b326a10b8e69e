/*
 * Mails red confirmations that wait for the buyer, through RedConfirmBillMailHelper on the
 * "redconfirm" fixture. The host helper clones the first stored bill into bills 905 and 906,
 * uploaded now with status "02". Only 905 gets the red-mail address under test. Sent mails land in
 * "mail_outbox", and each bill's sending state lives in "sim_confirm_mail_record" as pushimm. One
 * test sends a single bill at once and then the rest in one pass. The other shows a refused
 * address leaving the record pending, and the record removed once the bill is confirmed.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.testsupport.HostRun;

/** RC8: red confirmations waiting for the buyer are mailed to the address the push setting names. */
class RedConfirmBillMailHelperTest {

    private static final String MAIL = "kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper#";

    @TempDir
    Path folder;

    /** Two confirmations uploaded now, waiting for the buyer: one with a red-mail address, one without. */
    private HostRun host(String redMail) throws Exception {
        // A fresh copy per call, since the bills are appended to the stored table.
        HostRun host = new HostRun(folder).copy("redconfirm");
        JSONArray bills = host.read("sim_red_confirm_bill");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Each pair is a bill id and the buyerredemail to give it; bill 906 gets a blank one.
        for (Object[] waiting : new Object[][] {{905, redMail}, {906, ""}}) {
            // The clone keeps the first bill's seller and buyer fields but drops its items.
            JSONObject bill = (JSONObject) bills.getJSONObject(0).clone();
            bill.fluentPut("id", waiting[0]).fluentPut("number", "HZ" + waiting[0]).fluentPut("confirmstatus", "02")
                    .fluentPut("uploadstatus", "1").fluentPut("uploaddate", now).fluentPut("buyerredemail", waiting[1])
                    .fluentPut("items", new JSONArray());
            bills.add(bill);
        }
        return host.write("sim_red_confirm_bill", bills.toJSONString());
    }

    @Test
    void confirmationsAreMailedAtOnceAndThePendingOnesInOnePass() throws Throwable {
        HostRun host = host("red@example.com");
        // Sending bill 905 at once goes to its red-mail address with a PDF named after the
        // confirmation number, and the subject names the seller.
        host.call(MAIL + "sendEmailImm", "{\"entity\":\"sim_red_confirm_bill\",\"id\":905}");
        JSONObject mail = host.read("mail_outbox").getJSONObject(0);
        assertEquals("red@example.com", mail.getString("address"));
        assertEquals("HZ905.pdf", mail.getString("attachments"));
        assertTrue(mail.getString("subject").contains("Seller One"));
        // The pending pass, chained after loading the bills, sends the remaining one; bill 906 has
        // no red-mail address and is mailed to the buyer's address instead.
        host.call(MAIL + "getRedConfirmBill", "--", "#sendAllImmEmail");
        JSONArray outbox = host.read("mail_outbox");
        assertEquals(2, outbox.size());
        // Both records end with pushimm 1, so neither bill is pending any more.
        assertEquals("buyer@example.com", outbox.getJSONObject(1).getString("address"));
        assertEquals(2, host.read("sim_confirm_mail_record").stream().filter(r -> ((JSONObject) r).getIntValue("pushimm") == 1).count());
    }

    @Test
    void aMailTheServiceRefusesStaysPendingAndARecordOfAConfirmedBillIsDeleted() throws Throwable {
        HostRun host = host("not-an-address");
        // The address is refused, so nothing is sent and the record stays at pushimm 0.
        host.call(MAIL + "sendEmailImm", "{\"entity\":\"sim_red_confirm_bill\",\"id\":905}");
        assertEquals(0, host.read("mail_outbox").size());
        assertEquals(0, host.read("sim_confirm_mail_record").getJSONObject(0).getIntValue("pushimm"));
        // Moving every waiting bill to status "04" makes their mail records removable.
        host.write("sim_red_confirm_bill", host.read("sim_red_confirm_bill").toJSONString().replace("\"confirmstatus\":\"02\"",
                "\"confirmstatus\":\"04\""));
        // deletePushRecord takes bill ids; with bill 905 confirmed, its record is deleted and the
        // table is left empty.
        host.call(MAIL + "deletePushRecord", "[905]");
        assertEquals(0, host.read("sim_confirm_mail_record").size());
    }
}
