package util;

import android.net.VpnService;

/**
 * VPN 路由: 全部 IPv4 流量走隧道
 */
public class VpnRouteHelper {
    public static void addRoutes(VpnService.Builder builder) {
        addRoute(builder, "0.0.0.0", 0);
    }

    public static void addRoute(VpnService.Builder builder, String address, int prefixLength) {
        builder.addRoute(address, prefixLength);
    }
}
