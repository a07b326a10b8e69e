/* Stand-in for the host platform's database service: ids from the in-memory store's sequence. */
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.get().nextId();
    }
}
