/* Stand-in for the host platform's transactions: work runs inline on the one store, undone on rollback (TXHandle). */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
