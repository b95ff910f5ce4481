/** Stand-in of the platform class kd.bos.db.tx.TX: opens a (no-op) transaction handle. */
package kd.bos.db.tx;

public final class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
