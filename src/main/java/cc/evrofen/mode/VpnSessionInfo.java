/*
 * Snapshot of one tunnel session for reporting. Identity and start time are final, while
 * appSessionId, elapsed times and end state are set afterwards on the object. setupBundle flattens
 * it into string and long keys, with enums written by name.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * 会话信息: 启动来源, 会话 id, 时间, 流量, 结束状态
 */
public class VpnSessionInfo {
    public enum TunnelStartSource {
        App,
        System
    }

    /**
     * Mirrors the values of VpnStopReason.Reason, plus On.
     */
    public enum TunnelEndCode {
        On,
        User,
        Revoke,
        Timeout,
        Internal,
        Unknown
    }

    public final TunnelStartSource startSource;
    public final String sessionId;
    public final long startTimeMs;
    public final Traffic traffic;
    public final String userData;
    public String appSessionId;
    public long startElapsedMs;  // 开始到连接成功
    public long elapsedMs;       // 连接成功到现在
    public TunnelEndCode endCode;
    public String endMsg;

    public VpnSessionInfo(TunnelStartSource startSource, String sessionId, long startTimeMs, Traffic traffic, String userData) {
        this.startSource = startSource;
        this.sessionId = sessionId;
        this.startTimeMs = startTimeMs;
        this.traffic = traffic;
        this.userData = userData;
    }

    public void setupBundle(Bundle bundle) {
        // startSource and traffic must be non-null here, or a NullPointerException is thrown; a
        // null endCode is written as a null string.
        bundle.putString("startSource", startSource.toString());
        bundle.putString("sessionId", sessionId);
        bundle.putString("appSessionId", appSessionId);
        bundle.putLong("startTimeMs", startTimeMs);
        bundle.putLong("startElapsedMs", startElapsedMs);
        bundle.putLong("elapsedMs", elapsedMs);
        bundle.putLong("tx", traffic.tx);
        bundle.putLong("rx", traffic.rx);
        bundle.putString("userData", userData);
        bundle.putString("endCode", endCode == null ? null : endCode.toString());
        bundle.putString("endMsg", endMsg);
    }
}
