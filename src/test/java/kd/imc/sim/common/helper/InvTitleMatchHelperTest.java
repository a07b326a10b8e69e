/*
 * Checks that the title matcher completes the buyer of each imported bill row from the invoice
 * titles of org 2001 when the buyer name fits a title, and leaves other rows as given. Rows are
 * plain maps changed in place and read back from the call's first argument.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.imc.sim.testsupport.HostRun;

/** CH3: buyers of imported bills completed from the org's invoice titles. */
class InvTitleMatchHelperTest {

    @TempDir
    Path folder;

    @Test
    void buyerATitleFitsIsCompletedAndOneNoTitleFitsIsLeftAsGiven() throws Throwable {
        HostRun host = new HostRun(folder).copy("helpers");
        // The first row has a known buyer name and an empty tax number. The second has a name no
        // title holds and its own tax number X1.
        host.call("kd.imc.sim.common.helper.InvTitleMatchHelper#matchInvTitle",
                "[{\"buyerproperty\":\"0\",\"buyername\":\"北京买方有限公司\",\"buyertaxno\":\"\"},"
                        + "{\"buyerproperty\":\"0\",\"buyername\":\"无名公司\",\"buyertaxno\":\"X1\"}]", "2001");
        List<?> rows = (List<?>) host.outcome().getArgs().get(0);
        Map<?, ?> matched = (Map<?, ?>) rows.get(0);
        // The matched row gets both tax number and bank from the title.
        assertEquals("911100000000000011", matched.get("buyertaxno"));
        assertEquals("工商银行海淀支行 6222001", matched.get("buyerbank"));
        Map<?, ?> unmatched = (Map<?, ?>) rows.get(1);
        // The unmatched row keeps X1 and gains no bank field.
        assertEquals("X1", unmatched.get("buyertaxno"));
        assertNull(unmatched.get("buyerbank"));
    }
}
