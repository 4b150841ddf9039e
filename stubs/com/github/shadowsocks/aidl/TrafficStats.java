// Stand-in for the shadowsocks core's TrafficStats: rates in bytes a second, totals in bytes.
package com.github.shadowsocks.aidl;

public class TrafficStats {
    private final long txRate;
    private final long rxRate;
    private final long txTotal;
    private final long rxTotal;

    public TrafficStats(long txRate, long rxRate, long txTotal, long rxTotal) {
        this.txRate = txRate;
        this.rxRate = rxRate;
        this.txTotal = txTotal;
        this.rxTotal = rxTotal;
    }

    public long getTxRate() {
        return txRate;
    }

    public long getRxRate() {
        return rxRate;
    }

    public long getTxTotal() {
        return txTotal;
    }

    public long getRxTotal() {
        return rxTotal;
    }

    @Override
    public String toString() {
        return "TrafficStats(txRate=" + txRate + ", rxRate=" + rxRate + ", txTotal=" + txTotal + ", rxTotal=" + rxTotal + ")";
    }
}
