/*
 * Chooses a tunnel driver from the scheme of the configured server URI and starts it. vless
 * selects V2rayDriver, while ss and wg select SSDriver. The driver fills a VpnService.Builder, the
 * tun interface is established, and its descriptor goes to the driver's startTunnel. driver,
 * tunInterface, driverCount and runtimeInfo are plain fields with no locking, so calls are meant
 * to run on the service's TaskQueue. A startVpn while a driver runs first stops that driver and
 * then starts again. Every start gets a larger id, so stop reports from replaced drivers are
 * dropped.
 */
package cc.evrofen.agent;

import android.app.PendingIntent;
import android.os.ParcelFileDescriptor;

import cc.evrofen.agent.ss.SSDriver;
import cc.evrofen.agent.v2ray.V2rayDriver;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URI;

import util.TaskQueue;

/**
 * 隧道管理: 按服务器 URI 的协议选驱动 (vless -> V2rayDriver, ss/wg -> SSDriver), 启动驱动, 由驱动配置并建立 VPN 接口,
 * 再把接口交给驱动开隧道; 停止, 限速, fd 保护. 在服务的队列中运行.
 */
public class TunnelManager {
    private static final String TAG = "Sfox.Agent.Tunnel";

    /**
     * startVpn gets its builder through newBuilder and asks vpnConfigureIntent for the settings
     * screen. The default returns null, and then no configure intent is set on the builder.
     */
    public abstract static class VpnServiceWithBuilder extends android.net.VpnService {
        // 系统 VPN 设置里点击本 VPN 时打开的界面
        public PendingIntent vpnConfigureIntent() {
            return null;
        }

        Builder newBuilder() {
            return new Builder();
        }
    }

    public interface Callback {
        void onStop(VpnStopReason reason);
    }

    public interface StartVpnCallback {
        void onResult(VpnStopReason sr);
    }

    /**
     * Replaced with a fresh object on every start, so updateRateLimit always passes the info that
     * belongs to the current driver.
     */
    public VpnRuntimeInfo runtimeInfo = new VpnRuntimeInfo();
    private final VpnServiceWithBuilder service;
    private final TaskQueue queue;
    private final Driver.TrafficListener trafficListener;
    private final Callback callback;
    private final FdProtector protector;
    private Driver driver;
    private ParcelFileDescriptor tunInterface;
    /**
     * Incremented on each start attempt that gets past URI parsing. The latest value identifies
     * the only driver whose stop may reach callback.
     */
    private int driverCount = 0;

    public TunnelManager(VpnServiceWithBuilder service, TaskQueue queue, File protectPathFile, Driver.TrafficListener trafficListener, Callback callback) {
        this.service = service;
        this.queue = queue;
        this.trafficListener = trafficListener;
        this.callback = callback;
        // Protects the raw int descriptor by delegating to VpnService.protect. This protector is
        // passed to every driver this class creates.
        this.protector = service::protect;
    }

    public void startVpn(VpnConfig config, Long rateLimit, StartVpnCallback cb, Instant deadline, TracingSystem.Span span) {
        if (driver != null) {
            // 更新配置: 先停掉正在运行的驱动
            stopVpn(() -> startVpn(config, rateLimit, cb, deadline, span));
            return;
        }
        // Wraps cb so it fires at most once. Several paths below can report, such as a start
        // failure, an establish failure, or startTunnel's own result, and only the first of them
        // reaches the caller.
        StartVpnCallback once = new StartVpnCallback() {
            private boolean done;

            @Override
            public void onResult(VpnStopReason sr) {
                if (!done) {
                    done = true;
                    cb.onResult(sr);
                }
            }
        };
        URI serverUri;
        try {
            serverUri = new URI(config.serverUri);
        } catch (Exception e) {
            once.onResult(VpnStopReason.internal("bad server uri: " + config.serverUri));
            return;
        }
        // For example, the first start gets id 1 and a later restart gets id 2. When driver 1 then
        // reports its stop, 1 != 2, so callback.onStop is not called.
        final int driverId = ++driverCount;
        // The driver != null check also silences the report after stopVpn has cleared the field. A
        // deliberate stop therefore never looks like an unexpected one.
        Driver.StopCallback stopped = reason -> {
            if (driverId == driverCount && driver != null) {
                callback.onStop(reason);
            }
        };
        String scheme = serverUri.getScheme();
        if ("vless".equals(scheme)) {
            driver = new V2rayDriver(driverId, config, serverUri, protector, stopped, trafficListener);
        } else if ("ss".equals(scheme) || "wg".equals(scheme)) {
            driver = new SSDriver(queue, driverId, config, serverUri, protector, stopped, trafficListener);
        } else {
            once.onResult(VpnStopReason.internal("not support protocol: " + scheme));
            return;
        }
        // Captured so the asynchronous start result can tell whether this driver is still the
        // current one when it arrives.
        final Driver started = driver;
        runtimeInfo = new VpnRuntimeInfo();
        final VpnRuntimeInfo info = runtimeInfo;
        Log.i(TAG, "[" + driverId + "]: start " + scheme);
        started.start(info, rateLimit, sr -> {
            // A non-null sr means the driver itself failed to start. A driver that no longer
            // equals the field was stopped or replaced in the meantime, and that case is reported
            // as "replaced" instead of establishing an interface.
            if (sr != null || started != driver) {
                once.onResult(sr != null ? sr : VpnStopReason.internal("replaced"));
                return;
            }
            try {
                android.net.VpnService.Builder builder = service.newBuilder();
                started.configure(builder, info);
                PendingIntent configureIntent = service.vpnConfigureIntent();
                if (configureIntent != null) {
                    builder.setConfigureIntent(configureIntent);
                }
                // establish returns null when the app is not prepared as the VPN, and that case is
                // handled right after this block.
                tunInterface = builder.establish();
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "[" + driverId + "]: establish exception", e);
                once.onResult(VpnStopReason.internal("establish vpn interface failed: " + e));
                return;
            }
            if (tunInterface == null) {
                once.onResult(VpnStopReason.internal("establish vpn interface failed: not prepared"));
                return;
            }
            try {
                // startTunnel reports its own outcome through once, so a later tunnel failure or
                // success still reaches cb exactly once.
                started.startTunnel(tunInterface, info, rateLimit, once::onResult, deadline);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "[" + driverId + "]: native call failed: " + e);
                // The libLoadSuccess flag tells apart a library that never loaded from a call that
                // failed inside a loaded library.
                once.onResult(VpnStopReason.internal(VpnService.libLoadSuccess
                        ? "native call failed: " + e.getMessage() : "native library lansadex_sdk2 not loaded"));
            }
        }, deadline);
    }

    public void stopVpn(Driver.Callback cb) {
        // Cleared before stopping so the stop callback's driver != null check suppresses onStop,
        // and a restart queued by startVpn sees no driver.
        Driver stopping = driver;
        driver = null;
        if (stopping == null) {
            // With nothing to stop, cb is still dispatched through the queue, so callers always
            // get it asynchronously, as on the other paths.
            queue.dispatch(cb::onResult);
            return;
        }
        try {
            stopping.stop(() -> {
                closeInterface();
                cb.onResult();
            });
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "stop: native call failed: " + e);
            closeInterface();
            queue.dispatch(cb::onResult);
        }
    }

    /**
     * Repeated calls are harmless: the field is nulled after the first close.
     */
    private void closeInterface() {
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (Exception e) {
                Log.e(TAG, "close interface exception", e);
            }
            tunInterface = null;
        }
    }

    /**
     * Does nothing when no driver is running. The rate is passed with the current runtimeInfo.
     */
    public void updateRateLimit(Long rateLimit) {
        if (driver != null) {
            driver.updateRateLimit(runtimeInfo, rateLimit);
        }
    }

    public boolean protectFd(FileDescriptor fd) {
        // dup gives this method its own descriptor for the same socket. Closing it in
        // try-with-resources leaves the caller's fd open while protect still applies to the shared
        // socket.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd)) {
            return service.protect(pfd.getFd());
        } catch (Exception e) {
            Log.e(TAG, "protectFd exception", e);
            return false;
        }
    }
}
