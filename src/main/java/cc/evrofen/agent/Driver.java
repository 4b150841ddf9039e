/*
 * Contract between the VPN service and a tunnel implementation. start prepares the driver,
 * configure fills the VPN builder, and startTunnel takes the tunnel descriptor and reports
 * establishment. updateRateLimit changes the limit while running, and stop reports completion.
 */
package cc.evrofen.agent;

import android.os.ParcelFileDescriptor;

import cc.evrofen.common.Instant;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;

public interface Driver {
    interface Callback {
        void onResult();
    }

    interface TrafficListener {
        void onTrafficUpdated(Traffic traffic, Speed speed);
    }

    interface DnsResolver {
    }

    void start(VpnRuntimeInfo runtimeInfo, Long rateLimit, StopCallback cb, Instant deadline);

    void stop(Callback cb);

    void configure(android.net.VpnService.Builder builder, VpnRuntimeInfo runtimeInfo);

    void updateRateLimit(VpnRuntimeInfo runtimeInfo, Long rateLimit);

    void startTunnel(ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo, Long rateLimit, StopCallback cb, Instant deadline);

    /**
     * SSDriver passes a null reason for success and a non-null reason for failure or timeout.
     */
    interface StopCallback {
        void onResult(VpnStopReason reason);
    }
}
