/*
 * Immutable stop reason with an optional message, built only through one factory per Reason value,
 * since the constructor is private.
 */
package cc.evrofen.mode;

/**
 * 隧道停止的原因与说明
 */
public class VpnStopReason {
    public enum Reason {
        User,
        Revoke,
        Timeout,
        Internal,
        Unknown
    }

    public final Reason reason;
    public final String msg;

    private VpnStopReason(Reason reason, String msg) {
        this.reason = reason;
        this.msg = msg;
    }

    public static VpnStopReason user(String msg) {
        return new VpnStopReason(Reason.User, msg);
    }

    public static VpnStopReason revoke(String msg) {
        return new VpnStopReason(Reason.Revoke, msg);
    }

    public static VpnStopReason timeout(String msg) {
        return new VpnStopReason(Reason.Timeout, msg);
    }

    public static VpnStopReason internal(String msg) {
        return new VpnStopReason(Reason.Internal, msg);
    }

    public static VpnStopReason unknownReason(String msg) {
        return new VpnStopReason(Reason.Unknown, msg);
    }

    @Override
    public String toString() {
        // Without a message only the reason name prints, e.g. Timeout; with one it becomes
        // Timeout(no reply).
        return msg == null ? reason.toString() : reason + "(" + msg + ")";
    }
}
