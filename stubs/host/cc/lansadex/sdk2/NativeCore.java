// Stand-in for the product's native core, the library lansadex_sdk2 (shadowsocks-local, xray, DNS dispatch), which this
// project does not hold: shadows of the native methods that the agent calls. It answers through the callbacks it is given
// (ss-local started, then the tunnel established, command 3; stopped; rate limit applied, printing the rate) and carries
// no traffic; reportTraffic delivers a traffic report (command 1) to the running ss-local: only a script or a test calls it.
package cc.lansadex.sdk2;

import cc.evrofen.agent.DnsResolver;
import cc.evrofen.agent.Driver;
import cc.evrofen.agent.FdProtector;
import cc.evrofen.agent.ss.SSDriver;
import cc.evrofen.agent.v2ray.V2rayDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class NativeCore {
    // the running ss-local's command processor
    private static Object processor;

    public static void reportTraffic(long txTotal, long rxTotal, long txSpeed, long rxSpeed) {
        if (processor == null) {
            throw new IllegalStateException("no ss-local running");
        }
        byte[] value = ByteBuffer.allocate(4 * Long.BYTES).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(txTotal).putLong(rxTotal).putLong(txSpeed).putLong(rxSpeed).array();
        command(processor, 1, value);
    }

    private static void command(Object processor, int cmd, byte[] value) {
        ReflectionHelpers.callInstanceMethod(processor, "onCommand", ClassParameter.from(int.class, cmd), ClassParameter.from(byte[].class, value));
    }

    @Implements(SSDriver.class)
    public static class SSLocal {
        @Implementation
        protected static void startSSLocal(String config, String acl, String dataDir, String bypass, short controlPort, Driver.DnsResolver dns,
                FdProtector protector, @ClassName("cc.evrofen.agent.ss.SSDriver$CmdProcessor") Object processor,
                @ClassName("cc.evrofen.agent.ss.SSDriver$SSLocalStartCallback") Object callback) {
            System.out.println("lansadex_sdk2.startSSLocal: " + config);
            NativeCore.processor = processor;
            ReflectionHelpers.callInstanceMethod(callback, "onResult", ClassParameter.from(String.class, null));
            command(processor, 3, new byte[0]);
        }

        @Implementation
        protected static void stopSSLocal(Driver.Callback callback) {
            System.out.println("lansadex_sdk2.stopSSLocal");
            processor = null;
            callback.onResult();
        }

        @Implementation
        protected static void updateRateLimit(short controlPort, FdProtector protector, long bytesPerSec, Driver.Callback callback) {
            System.out.println("lansadex_sdk2.updateRateLimit: " + bytesPerSec);
            callback.onResult();
        }
    }

    @Implements(V2rayDriver.class)
    public static class Xray {
        @Implementation
        protected static void startXray(Driver.Callback callback) {
            System.out.println("lansadex_sdk2.startXray");
        }
    }

    @Implements(DnsResolver.class)
    public static class Dns {
        @Implementation
        protected static void dispatchResponse(long token, String domain, String ips, String error) {
            System.out.println("lansadex_sdk2.dispatchResponse: " + domain + " => " + (ips != null ? ips : error));
        }
    }
}
