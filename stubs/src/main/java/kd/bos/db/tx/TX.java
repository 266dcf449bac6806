// Stand-in for the host platform's TX: transaction scopes; the stand-in's database commits each statement,
// so a scope only hands back a handle.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
