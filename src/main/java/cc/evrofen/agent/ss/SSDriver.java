/*
 * Runs a native local proxy, for WireGuard when the URI scheme is "wg" and Shadowsocks otherwise,
 * behind the Driver interface. start prepares the protocol handler and starts DNS network
 * tracking. startTunnel builds the JSON config, starts the native proxy on the tunnel descriptor
 * and holds the caller's callback in establishedCallback. The callback waits there until command
 * 3, a native error, the deadline or stop settles it. Native callbacks that touch driver state are
 * reposted onto taskQueue, and finishEstablish clears the callback before calling it, so each
 * startTunnel callback fires at most once.
 */
package cc.evrofen.agent.ss;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cc.evrofen.agent.Driver;
import cc.evrofen.agent.FdProtector;
import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

import util.TaskQueue;

public class SSDriver implements Driver {
    private final TaskQueue taskQueue;
    private final int id;
    private final VpnConfig config;
    private final URI serverUri;
    private final FdProtector protector;
    private final ProtocolHandler protocol;
    private final cc.evrofen.agent.DnsResolver dnsResolver;
    private final StopCallback stopCallback;
    private final TrafficListener trafficListener;
    /**
     * Non-null only between startTunnel and finishEstablish; every path checks it first, so a late
     * timeout or a duplicate command 3 reports nothing.
     */
    private StopCallback establishedCallback;
    /**
     * Set by stop so a pending establish-timeout check returns without reporting.
     */
    private boolean stopping = false;

    public SSDriver(TaskQueue taskQueue, int id, VpnConfig config, URI serverUri, FdProtector protector, StopCallback stopCallback, TrafficListener trafficListener) {
        this.taskQueue = taskQueue;
        this.id = id;
        this.serverUri = serverUri;
        this.config = config;
        this.protector = protector;
        this.dnsResolver = cc.evrofen.agent.DnsResolver.create();

        final String protocol = serverUri.getScheme();
        boolean isWireGuard = protocol != null && protocol.equals("wg");
        // A null scheme, as getScheme gives for a URI without one, or any scheme other than "wg"
        // selects Shadowsocks.
        this.protocol = isWireGuard ? new WireGuardProtocol() : new ShadowsocksProtocol();

        this.stopCallback = stopCallback;
        this.trafficListener = trafficListener;
    }

    private String buildConfigJson(ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo, Long rateLimit) {
        assert taskQueue.isCurrent();

        // The protocol handler builds the base object; the rate limit is added only when one is
        // given.
        JSONObject obj = protocol.buildConfig(config, serverUri, pfd, runtimeInfo);
        if (rateLimit != null) {
            try {
                obj.put("rate-limit", rateLimit);
            } catch (Exception ignored) {
            }
        }
        return obj.toString();
    }

    interface SSLocalStartCallback {
        void onResult(String error);
    }

    interface CmdProcessor {
        void onCommand(int cmd, byte[] value);
    }

    private static native void startSSLocal(String config, String acl, String dataDir, String bypass, short controlPort, DnsResolver dns, FdProtector protector, CmdProcessor processor, SSLocalStartCallback callback);

    private static native void stopSSLocal(Callback callback);

    private static native void updateRateLimit(short controlPort, FdProtector protector, long bytesPerSec, Callback callback);

    /**
     * Runs on the queue after startSSLocal throws synchronously, and reports only if establishment
     * is still pending.
     */
    private void failLocalStart() {
        if (establishedCallback != null) {
            finishEstablish(VpnStopReason.internal("ssLocalStart exception"));
        }
    }

    // cmd 1 carries traffic totals and speeds, cmd 3 signals the tunnel is established
    private void processCommand(int cmd, byte[] value) {
        assert taskQueue.isCurrent();
        switch (cmd) {
            case 1:
                // The payload must be exactly 32 bytes: four little-endian longs, traffic at
                // offsets 0 and 8 and speed at 16 and 24; any other length is logged and dropped.
                if (value.length != 4 * Long.BYTES) {
                    Log.e("Sfox.Agent.SS", "[" + id + "]: processCmd: Unexpected traffic stat length " + value.length);
                    break;
                }
                ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                Traffic traffic = new Traffic(buffer.getLong(0), buffer.getLong(8));
                Speed speed = new Speed(buffer.getLong(16), buffer.getLong(24));
                trafficListener.onTrafficUpdated(traffic, speed);
                break;
            case 3:
                // A command 3 that arrives after a timeout or an error finds no callback and is
                // only logged.
                if (establishedCallback != null) {
                    Log.i("Sfox.Agent.SS", "[" + id + "]: onEstablished");
                    finishEstablish(null);
                } else {
                    Log.e("Sfox.Agent.SS", "[" + id + "]: onEstablished: no callback");
                }
                break;
            default:
                Log.e("Sfox.Agent.SS", "[" + id + "]: processCmd: Unexpected cmd " + cmd);
                break;
        }
    }

    private void finishStart(StopCallback cb) {
        Log.i("Sfox.Agent.SS", "[" + id + "]: start end");
        // Posted by start so that a null success reason reaches the caller after start has
        // returned.
        cb.onResult(null);
    }

    private void finishEstablish(VpnStopReason reason) {
        assert taskQueue.isCurrent();
        assert establishedCallback != null;
        StopCallback cb = establishedCallback;
        // Cleared before the call, so a reentrant path that reaches here again finds null and
        // cannot report twice.
        establishedCallback = null;
        cb.onResult(reason);
    }

    private void startLocal(ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo, Long rateLimit) {
        assert taskQueue.isCurrent();

        String config = buildConfigJson(pfd, runtimeInfo, rateLimit);
        // Bypass countries are sent as one comma-separated string, or null when none are
        // configured.
        String bypass = this.config.bypassCountries != null ? String.join(",", this.config.bypassCountries) : null;
        try {
            // The control port is narrowed to a 16-bit short; 40000 keeps its bits but reads as
            // -25536 on the Java side.
            startSSLocal(config, this.config.aclPath, AppContext.getDataDir().getAbsolutePath(), bypass, (short) runtimeInfo.controlPort, dnsResolver, protector, new CmdProcessor() {
                public void onCommand(int cmd, byte[] value) {
                    // Commands may arrive on a native thread; posting them serializes
                    // processCommand with other queue work.
                    taskQueue.post(() -> processCommand(cmd, value));
                }
            }, new SSLocalStartCallback() {
                @Override
                public void onResult(String error) {
                    // An error settles a pending establishment with an internal reason, while
                    // success only logs, because the tunnel counts as established only on command
                    // 3.
                    if (error != null) {
                        taskQueue.post(() -> {
                            if (establishedCallback != null) {
                                finishEstablish(VpnStopReason.internal("ssLocalStart: " + error));
                            }
                        });
                    } else {
                        Log.e("Sfox.Agent.SS", "[" + id + "]: startSSLocal: started");
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Sfox.Agent.SS", "ssLocalStart: exception: ", e);
            // Posted rather than called, so the failure is reported on the queue after startTunnel
            // returns.
            taskQueue.post(this::failLocalStart);
        }
    }

    private void checkEstablishTimeout() {
        assert taskQueue.isCurrent();
        if (stopping) {
            return;
        }
        if (establishedCallback != null) {
            finishEstablish(VpnStopReason.timeout("wait established timeout"));
        }
    }

    @Override
    public void startTunnel(ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo, Long rateLimit, StopCallback cb, Instant deadline) {
        assert taskQueue.isCurrent();
        // Stored before the native start so that any result posted by startLocal finds the
        // callback.
        establishedCallback = cb;

        startLocal(pfd, runtimeInfo, rateLimit);

        // If the native start used up the remaining time, the tunnel fails at once with a timeout
        // instead of scheduling a check.
        if (deadline.isBefore(Instant.now())) {
            Log.e("Sfox.Agent.SS", "[" + id + "]: tunnelCreated: timeout after local start");
            finishEstablish(VpnStopReason.timeout("timeout after local start"));
            return;
        }
        Instant t0 = Instant.now();
        // Remaining time in seconds; a deadline 5000 ms after t0 gives 5.0.
        double timeoutSeconds = (deadline.getMillis() - t0.getMillis()) / 1000.0;
        // The check also runs after success, but by then establishedCallback is null and it does
        // nothing.
        taskQueue.postDelayed(timeoutSeconds, this::checkEstablishTimeout);
    }

    @Override
    public void configure(VpnService.Builder builder, VpnRuntimeInfo runtimeInfo) {
        this.protocol.configure(builder, config, serverUri, runtimeInfo);
    }

    @Override
    public void updateRateLimit(VpnRuntimeInfo runtimeInfo, Long rateLimit) {
        // A null rate limit is sent as 0; the completion callback only logs.
        updateRateLimit((short) runtimeInfo.controlPort, protector, rateLimit != null ? rateLimit : 0L, new Callback() {
            @Override
            public void onResult() {
                Log.i("Sfox.Agent.SS", "updateRateLimit: complete");
            }
        });
    }

    @Override
    public void start(VpnRuntimeInfo runtimeInfo, Long rateLimit, StopCallback cb, Instant deadline) {
        Log.i("Sfox.Agent.SS", "[" + id + "]: start begin");

        this.protocol.prepare(runtimeInfo);

        dnsResolver.start();
        // The DNS listener is registered before success is reported.
        taskQueue.post(() -> finishStart(cb));
    }

    @Override
    public void stop(Callback cb) {
        // Set first so a timeout check already queued returns without reporting.
        stopping = true;
        dnsResolver.stop();
        Log.i("Sfox.Agent.SS", "[" + id + "]: stop begin");

        // A pending startTunnel callback is settled with an internal reason before the native
        // proxy is told to stop.
        if (establishedCallback != null) {
            Log.i("Sfox.Agent.SS", "[" + id + "]: cancel in stop");
            finishEstablish(VpnStopReason.internal("cancel in stop"));
        }

        stopSSLocal(new Callback() {
            @Override
            public void onResult() {
                // The caller's callback runs on the queue, not on the native thread that signalled
                // completion.
                taskQueue.post(() -> {
                    Log.i("Sfox.Agent.SS", "[" + id + "]: stop end");
                    cb.onResult();
                });
            }
        });
    }
}
