// Stand-in for the host: Android (Robolectric) launches the manifest's launcher activity, and the game's JavaScript side is
// played from a script file (-Dscript=FILE), one command a line:
//   call CLASS METHOD [ARG...]       call a static method by reflection; ARG is "text", 12, 1.5 or true/false; prints the return
//   wait MS                          let the main looper and background threads run for MS milliseconds
//   views                            print the visible views
//   life pause|resume|stop|start|restart|destroy     send a life-cycle event;   back   press Back
//   intent URI                       hand the activity a new VIEW intent (a deep link)
//   permissions grant|deny           answer the last permission request
//   vpnconsent ask|given             whether VpnService.prepare asks the user;   result ok|cancel   answer the last startActivityForResult
//   service start CLASS ACTION [KEY=VALUE...]        start a service with an intent
//   service message CLASS ACTION WHAT [KEY=VALUE...] bind with ACTION and send message WHAT (data from KEY=VALUE); replies are printed
//   broadcast ACTION                 send a broadcast in the app's package
// -Dplay.installreferrer=TEXT puts a Play Store that answers TEXT as the install referrer on the device.
// Broadcasts that the app sends, the activities it starts, its toasts, dialogs and new or changed notifications are printed too.
// The device's VPN interface, its unix sockets, the product's native core (lansadex_sdk2) and its tun2socks are stand-ins:
// ShadowVpnServiceBuilder, ShadowLocalSocket, NativeCore and lib/libtun2socks.so, the app's native library folder.
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cc.lansadex.sdk2.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowLocalSocket.class, NativeCore.SSLocal.class, NativeCore.Xray.class, NativeCore.Dns.class}, instrumentedPackages = "cc.evrofen.agent")
public class JsHost {
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private ActivityController<? extends Activity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int messageId;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        String installReferrer = System.getProperty("play.installreferrer");
        if (installReferrer != null) {
            com.google.android.finsky.externalreferrer.GetInstallReferrerService.install(installReferrer);
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/host/lib").getAbsolutePath();
        controller = launch();
        idle(0);
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(tokens(line));
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
            idle(0);
        }
    }

    private static ActivityController<? extends Activity> launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private static List<Object> tokens(String line) {
        List<Object> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            if (m.group(1) != null) {
                out.add(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
            } else {
                String t = m.group(2);
                if (t.equals("true") || t.equals("false")) out.add(Boolean.valueOf(t));
                else if (t.matches("-?\\d+")) out.add(Integer.valueOf(t));
                else if (t.matches("-?\\d*\\.\\d+")) out.add(Float.valueOf(t));
                else out.add(t);
            }
        }
        return out;
    }

    private void command(List<Object> t) throws Exception {
        String name = (String) t.get(0);
        switch (name) {
            case "call":
                Object ret = Cocos2dxJavascriptJavaBridge.callStaticMethod((String) t.get(1), (String) t.get(2), t.subList(3, t.size()).toArray());
                System.out.println("=> " + ret);
                break;
            case "wait":
                idle((Integer) t.get(1));
                break;
            case "views":
                print(controller.get().getWindow().getDecorView(), "");
                break;
            case "life":
                String event = (String) t.get(1);
                if (event.equals("destroy")) controller.pause().stop().destroy();
                else controller.getClass().getMethod(event).invoke(controller);
                break;
            case "back":
                controller.get().onBackPressed();
                break;
            case "intent":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse((String) t.get(1))));
                break;
            case "permissions":
                ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                boolean grant = t.get(1).equals("grant");
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "vpnconsent":
                ShadowVpnService.setPrepareResult(t.get(1).equals("ask") ? new Intent("android.net.vpn.PREPARE") : null);
                break;
            case "result":
                ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
                shadowOf(controller.get()).receiveResult(started.intent, t.get(1).equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "service":
                service(t);
                break;
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent((String) t.get(1)).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private void service(List<Object> t) throws Exception {
        String className = (String) t.get(2);
        Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
        boolean start = t.get(1).equals("start");
        Bundle extras = new Bundle();
        for (Object kv : t.subList(start ? 4 : 5, t.size())) {
            put(extras, kv.toString());
        }
        if (start) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).setAction((String) t.get(3)).putExtras(extras);
            ServiceController<? extends Service> service = services.get(className);
            if (service == null) {
                services.put(className, Robolectric.buildService(cls, intent).create().startCommand(0, 1));
            } else {
                service.withIntent(intent).startCommand(0, 2);
            }
            return;
        }
        ServiceController<? extends Service> service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(cls).create();
            services.put(className, service);
        }
        IBinder binder = service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), cls).setAction((String) t.get(3)));
        Message message = Message.obtain(null, (Integer) t.get(4), ++messageId, 0);
        message.setData(extras);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                System.out.println("reply: what=" + reply.what + " id=" + reply.arg1 + " " + util.BundleDumper.dump(reply.getData()));
            }
        });
        new Messenger(binder).send(message);
    }

    // KEY=VALUE (string), KEY:long=N or =+N (now + N ms), KEY:int=N, KEY:strings=a,b; a dotted KEY goes into a nested bundle
    private static void put(Bundle bundle, String kv) {
        String[] pair = kv.split("=", 2);
        String[] keyType = pair[0].split(":", 2);
        String key = keyType[0];
        int dot = key.indexOf('.');
        if (dot > 0) {
            Bundle nested = bundle.getBundle(key.substring(0, dot));
            if (nested == null) bundle.putBundle(key.substring(0, dot), nested = new Bundle());
            put(nested, kv.substring(dot + 1));
            return;
        }
        String type = keyType.length > 1 ? keyType[1] : "string";
        String value = pair[1];
        switch (type) {
            case "long":
                bundle.putLong(key, value.startsWith("+") ? System.currentTimeMillis() + Long.parseLong(value.substring(1)) : Long.parseLong(value));
                break;
            case "int":
                bundle.putInt(key, Integer.parseInt(value));
                break;
            case "strings":
                bundle.putStringArray(key, value.split(","));
                break;
            default:
                bundle.putString(key, value);
        }
    }

    private int broadcastsSeen;
    private int toastsSeen;
    private int dialogsSeen;
    private Set<String> notificationsSeen = new HashSet<>();

    private void idle(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms)));
            if (ms > 0) Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent intent = broadcasts.get(broadcastsSeen);
            System.out.println("broadcast: " + intent.getAction() + " " + util.BundleDumper.dump(intent.getExtras()));
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(started));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            ShadowDialog dialog = Shadow.extract(dialogs.get(dialogsSeen));
            System.out.println("dialog: " + dialog.getTitle() + (dialog instanceof ShadowAlertDialog ? " / " + ((ShadowAlertDialog) dialog).getMessage() : ""));
        }
        Set<String> notifications = new HashSet<>();
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            String line = "notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_SUB_TEXT) + " / " + n.extras.get(Notification.EXTRA_TEXT);
            if (notifications.add(line) && !notificationsSeen.contains(line)) System.out.println(line);
        }
        notificationsSeen = notifications;
    }

    // action, data, component and extras; of a chooser, the intent it chooses for
    private static String describe(Intent intent) {
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getComponent() == null ? "" : " " + intent.getComponent().flattenToShortString())
                + (target != null ? " for " + describe(target) : intent.getExtras() == null ? "" : " " + util.BundleDumper.dump(intent.getExtras()));
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String name = view.getClass().getName().startsWith("android.") ? view.getClass().getSimpleName() : view.toString();
        System.out.println(indent + name.replaceAll("\\{[0-9a-f]+ .*", "") + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return Integer.toString(view.getId());
        }
    }
}
