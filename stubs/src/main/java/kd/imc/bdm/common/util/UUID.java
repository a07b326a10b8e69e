/* Replacement for the sibling base-data module's number generator (not available here). */
package kd.imc.bdm.common.util;

import kd.bos.host.DataStore;

/**
 * Unique numbers.
 */
public class UUID {

    /**
     * A batch number not given out before, from the store's sequence.
     */
    public static String getBatchNumber() {
        return String.valueOf(DataStore.get().nextId());
    }

    /** A new number, unique in this process. */
    public static String next() {
        return String.valueOf(DataStore.get().nextId());
    }

    /** A random UUID without dashes. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
