/*
 * Runs an Android VPN service whose tunnel state is changed only on one shared static task queue,
 * driven by start intents, bound Messenger requests, revocation and in-process API calls. A start
 * builds a TunnelSession and moves the status from Off to Connecting, waits for the fd protector
 * to report it has started, then asks TunnelManager to bring the tunnel up and moves to On, or
 * stops on failure. Config updates replace the session and restart the tunnel without waiting on
 * the protector. Any stop records the first VpnStopReason, moves through Disconnecting to Off,
 * saves the session and calls stopSelf. Every status change is broadcast to this app's package and
 * passed to overridable hook methods.
 */
package cc.evrofen.agent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import core.FdProtectServer;
import core.FdProtectServer.StartListener;
import core.Sha256Base64;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.common.Worker;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import util.BundleDumper;
import util.TaskQueue;

/**
 * Subclasses can override onTunnelStarted, onTunnelUpdate, onTunnelStoped and
 * onTunnelStateChanged; the base versions only log, and every call to them is made on the queue.
 */
public abstract class VpnService extends TunnelManager.VpnServiceWithBuilder {
    /**
     * Set once by the static initializer: TRUE when the native library loaded, FALSE when loading
     * threw UnsatisfiedLinkError.
     */
    public static Boolean libLoadSuccess;
    /**
     * Static, so every instance shares it; methods that assert queue.isCurrent() must be entered
     * from a task running on this queue.
     */
    public static final TaskQueue queue;
    public static final NetworkListener networkListener;

    /**
     * Registered by name through createCommand and run through commandRegistry when a request with
     * what 254 arrives; the returned Bundle is sent back under "data".
     */
    public interface CommandCallback {
        Bundle process(String name, Bundle args);
    }
    /**
     * Created on the first BIND request and reused for later binds.
     */
    Messenger serviceMessenger;
    /**
     * Replaced by each traffic update, and reset to zero when a session starts or the tunnel
     * stops.
     */
    private Speed speed;
    private final Clock clock;
    /**
     * Receives a snapshot of the session when it connects, before a config update replaces it, and
     * when it stops.
     */
    private final SessionCache sessionStore;
    /**
     * One path in the app data dir, handed to both the FdProtectServer and TunnelManager; it is
     * deleted when the protector stops.
     */
    private final File protectPathFile;
    final CommandRegistry commandRegistry;
    private final BroadcastReceiver queryReceiver;
    private final TunnelManager tunnelManager;
    private TunnelSession session;
    private VpnConfig config;
    /**
     * Null means no limit, because updateRateLimit turns null, zero and negative inputs into null.
     */
    private Long rateLimitValue;
    /**
     * Set when the limit changes while Connecting, so the new value is applied once the tunnel
     * reaches On.
     */
    private boolean rateLimitDelayed;
    /**
     * After construction it is written only by updateStatus on the queue; volatile lets reads from
     * other threads see the latest value.
     */
    private volatile VpnStatus status;
    /**
     * Null before onCreate and again after the protector exits or is closed.
     */
    private FdProtectServer fdProtector;
    /**
     * The first reason given for the current session wins; it is cleared at each start and added
     * to status broadcasts.
     */
    private VpnStopReason stopReason;
    /**
     * Non-null until the fd protector reports started; after that it is null and new listeners are
     * dispatched at once.
     */
    private List<StartListener> pendingStartListeners;

    static {
        // The queue is created before networkListener because the listener is built on it.
        queue = new TaskQueue("AgentQueue");
        networkListener = new NetworkListener(queue);
        // The load failure is caught so the class still initialises; the result is kept in
        // libLoadSuccess.
        try {
            System.loadLibrary("lansadex_sdk2");
            libLoadSuccess = Boolean.TRUE;
        } catch (UnsatisfiedLinkError e) {
            libLoadSuccess = Boolean.FALSE;
        }
    }

    public VpnService() {
        status = VpnStatus.Off;
        speed = Speed.ZERO;
        clock = new Clock();
        sessionStore = new SessionCache(clock);
        rateLimitDelayed = false;
        protectPathFile = new File(AppContext.getDataDir(), "protect_path");
        pendingStartListeners = new ArrayList<>();
        commandRegistry = new CommandRegistry(queue);
        // Answers QUERY broadcasts by posting to the queue, so the status it reports is read
        // there.
        queryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (intent.getAction().equals("cc.evrofen.VpnService.QUERY")) {
                    VpnService.queue.post(() -> sendInitStatus(intent));
                } else {
                    Log.e("Sfox.Agent", "onReceiver: unknown intent " + intent);
                }
            }

            private void sendInitStatus(Intent intent) {
                Intent initintent = new Intent("cc.evrofen.VpnService.VPN_STATUS_INIT");
                initintent.putExtra("state", status.toString());
                // Limits delivery to receivers in this app's own package.
                initintent.setPackage(AppContext.getPackageName());
                sendBroadcast(initintent);
            }
        };
        // Adds traffic to the current session and keeps the latest speed, which is read back by
        // speed() and replySessionInfo.
        Driver.TrafficListener trafficListener = new Driver.TrafficListener() {
            @Override
            public void onTrafficUpdated(Traffic traffic, Speed sp) {
                session.updateTraffic(traffic);
                speed = sp;
            }
        };
        // Stops that TunnelManager starts itself go through stopSession, like user and revoke
        // stops.
        TunnelManager.Callback cb = new TunnelManager.Callback() {
            @Override
            public void onStop(VpnStopReason reason) {
                stopSession(reason);
            }
        };
        // The tunnel manager shares the service queue and the protect path with the fd protector.
        tunnelManager = new TunnelManager(this, queue, protectPathFile, trafficListener, cb);
    }

    public static void configure(Context ctx, int appId) {
        // Uses language id 0 when none is given.
        configure(ctx, appId, (short) 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the BIND action gets the Messenger binder; any other action is left to the
        // superclass.
        if (!"cc.evrofen.VpnService.BIND".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        if (this.serviceMessenger == null) {
            // The no-argument Handler binds to the looper of the thread calling onBind, so
            // messages are read there and each case hands its work to the queue.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The caller's id, returned in arg1 of the reply so it can match the answer to
                    // its request.
                    final int messageId = msg.arg1;
                    final Bundle data = msg.getData();
                    TracingSystem.logEvent("CmdRequest", new HashMap<String, Object>() {
                        {
                            put("id", messageId);
                            String request = BundleDumper.dump(data);
                            if (request != null) {
                                put("request", request);
                            }
                        }
                    });
                    // Every request is dropped without a reply target, even the stop request (4),
                    // which sends no reply of its own.
                    Messenger replyTo = msg.replyTo;
                    if (replyTo == null) {
                        Log.e("Sfox.Agent", "svr: ==> request no response to");
                        return;
                    }
                    // Codes: 1 runtime info, 2 session info, 3 config update, 4 stop, 254 named
                    // command; every reply uses what 255.
                    switch (msg.what) {
                        case 1:
                            queryRuntimeInfo(messageId, replyTo);
                            return;
                        case 2:
                            querySessionInfo(messageId, replyTo);
                            return;
                        case 3:
                            handleRemoteUpdate(messageId, replyTo, data);
                            return;
                        case 4:
                            VpnService.queue.post(() -> stopByUser());
                            return;
                        case 254:
                            queueCommand(messageId, replyTo, data);
                            return;
                        default:
                            Log.e("Sfox.Agent", "svr: ==> not support command " + msg.what);
                            return;
                    }
                }

                private void stopByUser() {
                    stopSession(VpnStopReason.user("user stoped"));
                }
            };
            this.serviceMessenger = new Messenger(handler);
        }
        return this.serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Sfox.Agent", "service create");
        TracingSystem.logEvent("SvrCreate", null);
        // The protector starts before any start command can arrive, so tunnel starts can wait in
        // pendingStartListeners until it is up.
        startFdProtector();
        registerQueryReceiver();
    }

    @Override
    public void onDestroy() {
        Log.i("Sfox.Agent", "service destory");
        TracingSystem.logEvent("SvrDestory", null);
        unregisterQueryReceiver();
        // Blocks until finishDestroy has run on the queue; the tunnel stop it begins may still
        // finish later.
        queue.callSync(() -> finishDestroy());
        // Closes the protector and deletes the path file at once; if the stop callback fires
        // later, its stopFdProtector call finds the field null and only retries the delete.
        queue.callSync(() -> {
            stopFdProtector();
            return null;
        });
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        Log.e("Sfox.Agent", "service revoke");
        // stopSession ignores this unless the status is On or Connecting.
        queue.dispatch(() -> stopSession(VpnStopReason.revoke("revoke")));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i("Sfox.Agent", "service onStartCommand: " + (intent == null ? "null" : intent.getAction()));
        if (intent != null && intent.getAction().equals("cc.evrofen.VpnService.START")) {
            // prepare returns a consent Intent when the app has no VPN permission; then no tunnel
            // starts and the request ends as an internal stop.
            if (android.net.VpnService.prepare(this) != null) {
                Log.e("Sfox.Agent", "service onStartCommand: prepare failed");
                queue.dispatch(() -> stopSession(VpnStopReason.internal("prepare failed")));
                return Service.START_NOT_STICKY;
            }
            TracingSystem.logEvent("onStartCommand", null);
            // A missing deadline extra becomes Instant 0.
            final Instant deadline = new Instant(intent.getLongExtra("deadline", 0L));
            VpnConfig newConfig = new VpnConfig();
            newConfig.fromBundle(intent.getBundleExtra("config"));
            final String devId = intent.hasExtra("deviceId") ? intent.getStringExtra("deviceId") : null;
            final Instant now = now();
            // The session and its id are built on the calling thread, with the start time taken
            // now.
            final TunnelSession session = new TunnelSession(VpnSessionInfo.TunnelStartSource.App, generateSessionId(devId, now), newConfig.appSessionId, devId, new Traffic(), now, newConfig.userData);
            final TracingSystem.Span span = TracingSystem.createSpan("AgentStart");
            if (span != null) {
                span.start();
                span.setValue("Operation", "start");
            }
            // Posted so the check of the status and all field writes happen on the queue.
            queue.post(() -> startFromIntent(newConfig, session, deadline, span));
            // Not sticky, so the system does not restart the service with a null intent after
            // killing it.
            return Service.START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void autoStop(final String reason) {
        queue.post(() -> stopForUser(reason));
    }

    public void createCommand(final String name, final CommandCallback cb) {
        queue.post(() -> addCommandNow(name, cb));
    }

    public Instant now() {
        return this.clock.now();
    }

    /**
     * Returns null until a session exists; this reads the field without going through the queue.
     */
    public String deviceId() {
        TunnelSession tunnelSession = this.session;
        if (tunnelSession == null) {
            return null;
        }
        return tunnelSession.getDeviceId();
    }

    public Long rateLimit() {
        return this.rateLimitValue;
    }

    public void removeCommand(final String name) {
        queue.post(() -> removeCommandNow(name));
    }

    public VpnRuntimeInfo runtimeInfo() {
        return tunnelManager.runtimeInfo;
    }

    public Long sessionCacheDurationSec() {
        return this.sessionStore.getCacheDurationSec();
    }

    public VpnSessionInfo sessionInfo() {
        // Blocks the caller until the queue has built the snapshot; returns null when no session
        // exists.
        return queue.callSync(this::buildSessionInfo);
    }

    public void setSessionCacheDurationSec(Long duration) {
        this.sessionStore.setCacheDurationSec(duration);
    }

    public Speed speed() {
        return queue.callSync(() -> this.speed);
    }

    public void updateRateLimit(final Long limit) {
        // For example 0 and -5 become null (no limit), while 1000 stays 1000.
        final Long limitVal = (limit == null || limit <= 0) ? null : limit;
        queue.dispatch(() -> applyRateLimit(limitVal));
    }

    public void updateVpnConfig(final VpnConfig cfg, double wait) {
        Log.i("Sfox.Agent", "updateVpnConfig: from service: begin, timeout=" + wait + ", config=" + cfg);
        final TracingSystem.Span span = TracingSystem.createSpan("AgentStart");
        if (span != null) {
            span.start();
            span.setValue("Operation", "update");
            span.setValue("Source", "in-service");
        }
        // wait is in seconds; for example 2.5 gives a deadline 2500 ms after now.
        final Instant deadline = Instant.now().plusMillis((long) (1000.0d * wait));
        queue.dispatch(() -> updateConfigAsync(deadline, span, cfg));
    }

    public VpnConfig vpnConfig() {
        return this.config;
    }

    public VpnStatus vpnStatus() {
        return queue.callSync(() -> this.status);
    }


    // Session id is derived from the device id and the start time.
    String generateSessionId(String devId, Instant startTime) {
        StringBuilder idsrc = new StringBuilder();
        if (devId != null) {
            idsrc.append(devId);
        }
        idsrc.append(startTime.getMillis());
        byte[] hash = Sha256Base64.digest(idsrc.toString().getBytes());
        return Sha256Base64.encode(hash);
    }

    private void applyRateLimit(Long limit) {
        // An unchanged value does nothing, so repeated calls neither touch the tunnel nor set the
        // delay flag.
        if (Objects.equals(this.rateLimitValue, limit)) {
            return;
        }
        // The value is kept even in states that ignore it, so the next startVpn call is given it.
        this.rateLimitValue = limit;
        switch (this.status) {
            case Off:
                Log.i("Sfox.Agent", "updateRateLimit: ignore in state " + this.status);
                return;
            case On:
                this.rateLimitDelayed = false;
                this.tunnelManager.updateRateLimit(this.rateLimitValue);
                return;
            case Connecting:
                // A tunnel that is still starting cannot take the change; startTunnel and
                // launchTunnel apply it when they reach On.
                this.rateLimitDelayed = true;
                Log.i("Sfox.Agent", "updateRateLimit: delay process in state " + this.status);
                return;
            case Disconnecting:
                Log.i("Sfox.Agent", "updateRateLimit: ignore in state " + this.status);
                return;
            default:
                return;
        }
    }

    public void onTunnelStarted() {
        Log.i("Sfox.Agent", "onTunnelStarted");
    }

    public void onTunnelUpdate() {
        Log.i("Sfox.Agent", "onTunnelUpdate");
    }

    public void onTunnelStoped(VpnStopReason reason) {
        Log.i("Sfox.Agent", "onTunnelStoped reason=" + reason);
    }

    public void onTunnelStateChanged(VpnStatus st) {
        Log.i("Sfox.Agent", "onTunnelStateChanged: " + st);
    }

    void stopSession(final VpnStopReason reason) {
        assert queue.isCurrent();
        // Only On or Connecting can stop, so a second stop during Disconnecting or in Off does
        // nothing.
        if (this.status != VpnStatus.On && this.status != VpnStatus.Connecting) {
            return;
        }
        // For example a revoke followed by a user stop reports the revoke.
        if (this.stopReason == null) {
            this.stopReason = reason;
        }
        Log.i("Sfox.Agent", "stop reason=" + reason);
        TracingSystem.logEvent("StopSession", new HashMap<String, Object>() {
            {
                put("reason", reason.reason.toString());
                String msg = reason.msg;
                if (msg == null) {
                    msg = "";
                }
                put("msg", msg);
            }
        });
        // When the tunnel is down: save the session, tell the subclass the recorded reason (which
        // may differ from this call's), then end the service.
        stopTunnel(new Driver.Callback() {
            @Override
            public void onResult() {
                assert queue.isCurrent();
                saveSessionInfo();
                onTunnelStoped(stopReason);
                stopSelf();
            }
        });
    }


    private void startFdProtector() {
        assert this.fdProtector == null;
        Log.i("Sfox.Agent", "startVpnFdProtector: begin");
        StartListener startListener = new StartListener() {
            @Override
            public void onStarted() {
                VpnService.queue.dispatch(() -> runStarted());
            }

            // The list is set to null before the callbacks run, so any listener added later is
            // dispatched directly and no waiting listener is lost.
            private void runStarted() {
                Log.i("Sfox.Agent", "fd protector started");
                List<StartListener> list = pendingStartListeners;
                pendingStartListeners = null;
                assert list != null;
                for (StartListener cb : list) {
                    // Each listener's exception is caught and logged so the others still run.
                    try {
                        cb.onStarted();
                    } catch (Exception e) {
                        Log.e("Sfox.Agent", "fd protector: call exception error", e);
                    }
                }
            }
        };
        this.fdProtector = new FdProtectServer("FdProtector", this.protectPathFile, startListener) {
            @Override
            public void onComplete(Exception e) {
                // Posted so the exit handling runs on the queue.
                VpnService.queue.post(() -> handleExit(e));
            }

            // Any protector exit, with or without an error, ends the current session as an
            // internal stop.
            private void handleExit(Exception e) {
                if (e != null) {
                    Log.e("Sfox.Agent", "fd protect stoped with exception: " + e);
                } else {
                    Log.i("Sfox.Agent", "dns resolver stoped");
                }
                fdProtector = null;
                stopSession(VpnStopReason.internal("FdProtect exit"));
            }

            @Override
            public boolean protectFd(FileDescriptor fd) {
                // Protection is done by tunnelManager; the server only relays each descriptor to
                // it.
                return tunnelManager.protectFd(fd);
            }
        };
    }

    private void stopFdProtector() {
        FdProtectServer dp = this.fdProtector;
        if (dp != null) {
            dp.close();
            this.fdProtector = null;
        }
        // delete returns false when the file is absent, so the removal is logged only when a file
        // was there.
        if (this.protectPathFile.delete()) {
            Log.i("Sfox.Agent", this.protectPathFile.getAbsolutePath() + " removed");
        }
    }

    private void startFromIntent(VpnConfig cfg, TunnelSession ts, Instant deadline, TracingSystem.Span span) {
        // Starts only from Off; in any other state the start is ignored and the session built in
        // onStartCommand is dropped.
        if (this.status != VpnStatus.Off) {
            Log.e("Sfox.Agent", "service onStartCommand: ignore start cmd in state " + this.status);
            return;
        }
        this.config = cfg;
        this.session = ts;
        // Clears the previous reason so this session records its own.
        this.stopReason = null;
        this.speed = new Speed(0L, 0L);
        startTunnel(deadline, span);
    }

    /**
     * The status becomes Connecting at once, while the real start waits for the fd protector
     * through addStartListener.
     */
    private void startTunnel(final Instant deadline, final TracingSystem.Span span) {
        assert queue.isCurrent();
        updateStatus(VpnStatus.Connecting);
        final TunnelManager.StartVpnCallback callback = new TunnelManager.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason sr) {
                assert queue.isCurrent();
                // A result that arrives after a stop has begun is only logged and traced; it does
                // not turn the tunnel On.
                if (status != VpnStatus.Connecting) {
                    Log.e("Sfox.Agent", "startVpn complete in state " + status);
                    if (span != null) {
                        span.incrementMetric("IgnoreForState", 1);
                        span.setValue("Status", status.toString());
                        span.stop();
                        return;
                    }
                    return;
                }
                assert status == VpnStatus.Connecting;
                // A failed start is stopped from Connecting, which goes through Disconnecting to
                // Off and calls stopSelf.
                if (sr != null) {
                    stopSession(sr);
                    if (span != null) {
                        span.incrementMetric(sr.toString(), 1);
                        span.stop();
                        return;
                    }
                    return;
                }
                // Connect time is set before saving, so the saved snapshot and later session info
                // show it.
                session.setConnectedAt(now());
                saveSessionInfo();
                updateStatus(VpnStatus.On);
                try {
                    onTunnelStarted();
                } catch (Exception e) {
                    Log.e("Sfox.Agent", "startVpn: onTunnelStarted: exception " + e);
                }
                if (span != null) {
                    span.incrementMetric("Success", 1);
                    span.stop();
                }
                // startVpn was given the limit at the time it was called; a change made while
                // Connecting is applied here.
                if (rateLimitDelayed) {
                    rateLimitDelayed = false;
                    Log.i("Sfox.Agent", "updateRateLimit: delay processed");
                    tunnelManager.updateRateLimit(rateLimitValue);
                }
            }
        };
        addStartListener(new StartListener() {
            @Override
            public void onStarted() {
                // config and rateLimitValue are read when the listener runs, not when it is
                // queued.
                tunnelManager.startVpn(config, rateLimitValue, callback, deadline, span);
            }
        });
    }

    private void stopTunnel(final Driver.Callback cb) {
        assert queue.isCurrent();
        // From Off it returns without calling cb; from Disconnecting it keeps the status and still
        // asks the manager to stop.
        switch (this.status) {
            case Off:
                return;
            case On:
            case Connecting:
                updateStatus(VpnStatus.Disconnecting);
                break;
        }
        this.tunnelManager.stopVpn(new Driver.Callback() {
            @Override
            public void onResult() {
                assert queue.isCurrent();
                try {
                    speed = Speed.ZERO;
                } finally {
                    updateStatus(VpnStatus.Off);
                    cb.onResult();
                }
            }
        });
    }

    // Listeners wait until the fd protector has started; afterwards they run right away.
    private void addStartListener(StartListener listener) {
        // Runs on the queue, so the check and the null swap in runStarted cannot interleave.
        assert queue.isCurrent();
        if (this.pendingStartListeners != null) {
            this.pendingStartListeners.add(listener);
        } else {
            queue.dispatch(listener::onStarted);
        }
    }

    private void updateStatus(VpnStatus st) {
        assert queue.isCurrent();
        // Setting the same status again sends no broadcast and calls no hook.
        if (this.status != st) {
            Log.i("Sfox.Agent", "VpnStatus " + this.status.toString() + " -> " + st.toString());
            this.status = st;
            broadcastStatus();
            try {
                onTunnelStateChanged(st);
            } catch (Exception e) {
                Log.e("Sfox.Agent", "onTunnelStateChanged: exception", e);
            }
        }
    }

    private void broadcastStatus() {
        assert queue.isCurrent();
        try {
            Intent intent = new Intent("cc.evrofen.VpnService.VPN_STATUS_CHANGED2");
            intent.putExtra("state", this.status.toString());
            intent.setPackage(AppContext.getPackageName());
            // Reason extras appear only after a reason is recorded; a new session's Connecting and
            // On broadcasts carry none, because its start clears the reason.
            if (this.stopReason != null) {
                intent.putExtra("stopReason", this.stopReason.reason.toString());
                intent.putExtra("stopReasonMsg", this.stopReason.msg);
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Sfox.Agent", "broadcastVpnStatus: exception", e);
        }
    }

    private void stopForUser(final String reason) {
        stopSession(VpnStopReason.user(reason));
    }

    private Object finishDestroy() {
        // Gives the stop broadcasts a reason when the service is destroyed without one.
        if (this.stopReason == null) {
            this.stopReason = VpnStopReason.unknownReason("unknown reason destory");
        }
        stopTunnel(new Driver.Callback() {
            @Override
            public void onResult() {
                stopFdProtector();
            }
        });
        // Returns null only to fit queue.callSync.
        return null;
    }

    private void addCommandNow(final String name, final CommandCallback cb) {
        this.commandRegistry.add(name, cb);
    }

    private void removeCommandNow(final String name) {
        this.commandRegistry.remove(name);
    }

    private void queueCommand(final int messageId, final Messenger replyTo, final Bundle data) {
        queue.post(() -> executeCommand(data, messageId, replyTo));
    }

    /**
     * The reply is always sent: the handler's Bundle under "data", or any exception's text under
     * "error".
     */
    private void executeCommand(final Bundle data, final int messageId, final Messenger replyTo) {
        String name = data.getString("op");
        Bundle req = data.getBundle("args");
        Bundle ret = new Bundle();
        try {
            ret.putBundle("data", commandRegistry.process(name, req));
        } catch (Exception e) {
            ret.putString("error", e.toString());
        }

        sendReply(messageId, replyTo, ret);
    }

    private void replyRuntimeInfo(int messageId, Messenger replyTo) {
        sendReply(messageId, replyTo, tunnelManager.runtimeInfo.toBundle());
    }

    private void queryRuntimeInfo(final int messageId, final Messenger replyTo) {
        queue.post(() -> replyRuntimeInfo(messageId, replyTo));
    }

    private void replySessionInfo(int messageId, Messenger replyTo) {
        // With no session the reply carries no data bundle; otherwise it holds the session fields
        // plus the current speed.
        VpnSessionInfo si = buildSessionInfo();
        Bundle ret = null;
        if (si != null) {
            ret = new Bundle();
            si.setupBundle(ret);
            this.speed.setupBundle(ret);
        }
        sendReply(messageId, replyTo, ret);
    }

    private void querySessionInfo(final int messageId, final Messenger replyTo) {
        queue.post(() -> replySessionInfo(messageId, replyTo));
    }

    private void saveSessionInfo() {
        // A missing session is only logged, so this can be called before any start.
        TunnelSession tunnelSession = this.session;
        if (tunnelSession == null) {
            Log.i("Sfox.Agent", "saveSessionInfo: no session info");
        } else {
            this.sessionStore.save(tunnelSession);
        }
    }

    private void sendReply(final int messageId, final Messenger replyTo, final Bundle data) {
        assert queue.isCurrent();
        TracingSystem.logEvent("CmdResponse", new HashMap<String, Object>() {
            {
                put("id", messageId);
                String response = BundleDumper.dump(data);
                if (response != null) {
                    put("response", response);
                }
            }
        });
        try {
            // The reply has what 255, arg1 the request id and arg2 0; data is attached only when
            // present.
            Message rmsg = Message.obtain(null, 255, messageId, 0, null);
            if (data != null) {
                rmsg.setData(data);
            }
            replyTo.send(rmsg);
        } catch (RemoteException e) {
            Log.e("Sfox.Agent", "svr: ==> " + messageId + ": send exception " + e);
        }
    }

    private void registerQueryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cc.evrofen.VpnService.QUERY");
        // From UPSIDE_DOWN_CAKE on, a receiver registered at runtime must state whether it is
        // exported; NOT_EXPORTED keeps it to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(this.queryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.queryReceiver, filter);
        }
    }

    private void unregisterQueryReceiver() {
        unregisterReceiver(this.queryReceiver);
    }

    /**
     * Replies once the restart finishes: an empty bundle on success, or stopReason and
     * stopReasonMsg on failure.
     */
    private void handleRemoteUpdate(final int messageId, final Messenger replyTo, final Bundle data) {
        Log.i("Sfox.Agent", "updateVpnConfig: from remote: begin");
        TracingSystem.logEvent("updateSession", null);
        final TracingSystem.Span span = TracingSystem.createSpan("AgentStart");
        if (span != null) {
            span.setValue("Operation", "update");
            span.setValue("Source", "command");
            span.start();
        }
        final TunnelManager.StartVpnCallback callback = new TunnelManager.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason sr) {
                assert queue.isCurrent();
                Bundle ret = new Bundle();
                if (sr != null) {
                    Log.e("Sfox.Agent", "updateVpnConfig: from service: error, stopReason = " + sr);
                    ret.putString("stopReason", sr.reason.toString());
                    ret.putString("stopReasonMsg", sr.msg);
                } else {
                    Log.i("Sfox.Agent", "updateVpnConfig: from service: success");
                }
                sendReply(messageId, replyTo, ret);
            }
        };
        // Posted so the config and session are read and replaced on the queue.
        queue.post(() -> applyBundleConfig(data, callback, span));
    }

    private void applyBundleConfig(Bundle data, TunnelManager.StartVpnCallback callback, TracingSystem.Span span) {
        VpnConfig newConfig;
        VpnConfig cfg = this.config;
        // With an existing config, a clone is overlaid with the bundle's fields; otherwise the
        // bundle fills a new config.
        if (cfg != null) {
            assert this.session != null;
            newConfig = null;
            try {
                newConfig = (VpnConfig) cfg.clone();
            } catch (Exception e) {
            }
        } else {
            newConfig = new VpnConfig();
        }
        newConfig.fromBundle(data);
        // The deadline comes from the bundle's "deadline" entry, with 0 when absent.
        beginSession(newConfig, callback, new Instant(data.getLong("deadline", 0)), span);
    }

    /**
     * The state is not checked, so this restarts from any status; the outgoing session is saved
     * before being replaced, and its device id carries over.
     */
    private void beginSession(VpnConfig cfg, TunnelManager.StartVpnCallback callback, Instant deadline, TracingSystem.Span span) {
        assert queue.isCurrent();
        String deviceId = deviceId();
        Instant now = now();
        TunnelSession newSession = new TunnelSession(VpnSessionInfo.TunnelStartSource.App, generateSessionId(deviceId, now), cfg.appSessionId, deviceId, new Traffic(), now, cfg.userData);
        saveSessionInfo();
        this.config = cfg;
        this.session = newSession;
        this.stopReason = null;
        this.speed = Speed.ZERO;
        launchTunnel(callback, deadline, span);
    }

    private void updateConfigAsync(Instant deadline, TracingSystem.Span span, VpnConfig cfg) {
        // A deadline already passed drops the update and only ends the trace span.
        if (deadline.isBefore(Instant.now())) {
            Log.e("Sfox.Agent", "updateVpnConfig: timeout in async");
            if (span != null) {
                span.incrementMetric("IgnoreForDadline", 1);
                span.stop();
                return;
            }
            return;
        }
        // The start result is not passed back to the in-process caller.
        beginSession(cfg, new TunnelManager.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason sr) {
            }
        }, deadline, span);
    }

    /**
     * Unlike startTunnel this calls startVpn right away without waiting on the fd protector.
     */
    private void launchTunnel(final TunnelManager.StartVpnCallback callback, Instant deadline, final TracingSystem.Span span) {
        assert queue.isCurrent();
        try {
            onTunnelUpdate();
        } catch (Exception e) {
            Log.e("Sfox.Agent", "updateVpnConfig: onTunnelUpdate: exception " + e);
        }
        updateStatus(VpnStatus.Connecting);
        this.tunnelManager.startVpn(this.config, this.rateLimitValue, new TunnelManager.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason sr) {
                assert queue.isCurrent();
                // If a stop began during the restart, the caller gets the recorded reason, or a
                // made-up internal reason when none exists.
                if (status != VpnStatus.Connecting) {
                    Log.e("Sfox.Agent", "updateVpn: onResult: ignore in state " + status);
                    if (span != null) {
                        span.incrementMetric("IgnoreForState", 1);
                        span.setValue("Status", status.toString());
                        span.stop();
                    }
                    if (sr == null) {
                        sr = VpnStopReason.internal("start cancel in state " + status);
                    }
                    if (stopReason == null) {
                        stopReason = sr;
                    }
                    callback.onResult(stopReason);
                    return;
                }
                if (sr != null) {
                    if (span != null) {
                        span.incrementMetric(sr.toString(), 1);
                        span.stop();
                    }
                    // The caller hears of the failure before stopSession starts the tear-down.
                    callback.onResult(sr);
                    stopSession(sr);
                    return;
                }
                session.setConnectedAt(now());
                saveSessionInfo();
                updateStatus(VpnStatus.On);
                try {
                    onTunnelStarted();
                } catch (Exception e) {
                    Log.e("Sfox.Agent", "updateVpnConfig: onTunnelStarted: exception " + e);
                }
                if (span != null) {
                    span.incrementMetric("Success", 1);
                    span.stop();
                }
                if (rateLimitDelayed) {
                    rateLimitDelayed = false;
                    Log.i("Sfox.Agent", "updateRateLimit: delay processed");
                    tunnelManager.updateRateLimit(rateLimitValue);
                }
                // The caller is told of success only after the status is On and any delayed limit
                // is applied.
                callback.onResult(null);
            }
        }, deadline, span);
    }

    private VpnSessionInfo buildSessionInfo() {
        TunnelSession tunnelSession = this.session;
        if (tunnelSession == null) {
            return null;
        }
        VpnSessionInfo si = new VpnSessionInfo(tunnelSession.getStartSource(), this.session.getSessionId(), this.session.getStartTime().getMillis(), this.session.getTraffic(), this.session.getUserData());
        si.appSessionId = this.session.getAppSessionId();
        // For example if si.startTimeMs is 1000, the connect time 1500 and now 4500,
        // startElapsedMs is 500 and elapsedMs 3000; with no connect time both are left unset.
        if (this.session.getConnectedAt() != null) {
            long startTimeMs = this.session.getConnectedAt().getMillis();
            si.startElapsedMs = startTimeMs - si.startTimeMs;
            si.elapsedMs = now().getMillis() - startTimeMs;
        }
        VpnSessionInfo.TunnelEndCode tunnelEndCode = this.session.getEndCode();
        si.endCode = tunnelEndCode;
        // A session with no end code is reported as still On.
        if (tunnelEndCode == null) {
            si.endCode = VpnSessionInfo.TunnelEndCode.On;
        }
        si.endMsg = this.session.getEndMsg();
        return si;
    }

    public static void configure(Context ctx, int appId, short langId) {
        // Sets up the shared app context, then the worker and the agent bootstrap.
        AppContext.init(ctx, "LansadexAgent", appId, langId);
        Worker.init(ctx);
        AgentBootstrap.setup();
    }

}
