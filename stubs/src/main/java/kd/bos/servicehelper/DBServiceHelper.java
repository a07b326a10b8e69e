/* Stand-in for the host platform's database service: ids from the in-memory store's sequence. */
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.get().nextId();
    }

    /** Ids for count new records of the entity. */
    public static long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.get().nextId();
        }
        return ids;
    }
}
