/*
 * Holds one tunnel session: identity data (start source, ids, device, start time, user data) fixed
 * in the constructor, plus fields that change while it runs. Traffic is replaced whole by
 * updateTraffic, and connectedAt stays null until setConnectedAt is called; SessionCache reads all
 * of these when saving.
 */
package cc.evrofen.agent;

import cc.evrofen.common.Instant;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnSessionInfo;

/**
 * 一次隧道会话: id, 设备, 开始与连接时间, 流量
 */
public class TunnelSession {
    private final VpnSessionInfo.TunnelStartSource startSource;
    private final String sessionId;
    private final String appSessionId;
    private final String deviceId;
    private final Instant startTime;
    private final String userData;
    /**
     * volatile so a Traffic swapped in by one thread is seen by readers on another; since Traffic
     * is immutable, its tx and rx are read as one consistent pair.
     */
    private volatile Traffic traffic;
    /**
     * Null until setConnectedAt is called; SessionCache writes it only when set.
     */
    private Instant connectedAt;
    private VpnSessionInfo.TunnelEndCode endCode;
    private String endMsg;

    public TunnelSession(VpnSessionInfo.TunnelStartSource startSource, String sessionId, String appSessionId, String deviceId,
                         Traffic traffic, Instant startTime, String userData) {
        this.startSource = startSource;
        this.sessionId = sessionId;
        this.appSessionId = appSessionId;
        this.deviceId = deviceId;
        this.traffic = traffic;
        this.startTime = startTime;
        this.userData = userData;
    }

    public VpnSessionInfo.TunnelStartSource getStartSource() {
        return startSource;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public String getUserData() {
        return userData;
    }

    public Traffic getTraffic() {
        return traffic;
    }

    public void updateTraffic(Traffic traffic) {
        this.traffic = traffic;
    }

    public Instant getConnectedAt() {
        return connectedAt;
    }

    public void setConnectedAt(Instant connectedAt) {
        this.connectedAt = connectedAt;
    }

    public VpnSessionInfo.TunnelEndCode getEndCode() {
        return endCode;
    }

    public String getEndMsg() {
        return endMsg;
    }
}
