/*
 * Contract for one tunnel protocol: prepare fills runtime info, configure sets up the VPN
 * interface, and buildConfig produces the JSON config for the native core along with the tun file
 * descriptor.
 */
package cc.evrofen.agent.ss;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;

import java.net.URI;

import org.json.JSONObject;

import util.PortAllocator;

/**
 * SSDriver 的协议: 运行前准备, VPN 接口配置, 给原生 sslocal 的配置
 */
interface ProtocolHandler {
    // 原生核心的控制端口
    default void prepare(VpnRuntimeInfo runtimeInfo) {
        PortAllocator portAllocator = new PortAllocator();
        try {
            runtimeInfo.controlPort = portAllocator.allocate(false);
        } finally {
            // The allocator is released in finally, so it is freed even when allocate throws.
            portAllocator.release();
        }
    }

    void configure(VpnService.Builder builder, VpnConfig config, URI serverUri, VpnRuntimeInfo runtimeInfo);

    JSONObject buildConfig(VpnConfig config, URI serverUri, ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo);
}
