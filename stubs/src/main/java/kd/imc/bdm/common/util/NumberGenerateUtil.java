/*
 * Replacement for the sibling base-data module's number generator (not available here).
 */
package kd.imc.bdm.common.util;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Document numbers: a prefix, the time to the millisecond and random digits.
 */
public class NumberGenerateUtil {

    public static String generateByPrefixWithRandom(String prefix, int randomLength) {
        StringBuilder number = new StringBuilder(prefix).append(DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSS"));
        for (int i = 0; i < randomLength; i++) {
            number.append(ThreadLocalRandom.current().nextInt(10));
        }
        return number.toString();
    }
}
