/* Replacement for the sibling base-data module's id generator (not available here). */
package kd.imc.bdm.common.util;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public class UUID {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    /** A batch number: the time to the second and four random digits. */
    public static String getBatchNumber() {
        return DateUtils.format(new Date(), "yyyyMMddHHmmss") + String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
    }

    /** A new number, unique in this process. */
    public static String next() {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }

    /** A random UUID without dashes. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
