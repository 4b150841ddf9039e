/*
 * Turns a Shadowsocks-style server URI into VPN interface settings and into a JSON config for the
 * tunnel core. configure sets the MTU, a /30 local address, one DNS server and the routes from
 * VpnRouteHelper. buildConfig extracts method and password from the URI user info. It combines
 * them with the server host, port and DNS, and adds a single tun local carrying the interface fd.
 */
package cc.evrofen.agent.ss;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.VpnRouteHelper;

/**
 * Shadowsocks (SIP002): ss://base64url(method:password)@host:port, 或 ss://method:password@host:port
 */
class ShadowsocksProtocol implements ProtocolHandler {
    static final String LOCAL_ADDRESS = "26.26.26.1";
    static final int MTU = 1500;

    @Override
    public void configure(VpnService.Builder builder, VpnConfig config, URI serverUri, VpnRuntimeInfo runtimeInfo) {
        // adjMtu is subtracted from 1500. For example, adjMtu 80 gives an MTU of 1420, and a null
        // adjMtu keeps 1500.
        int mtu = MTU - (config.adjMtu != null ? config.adjMtu : 0);
        builder.setMtu(mtu);
        builder.addAddress(LOCAL_ADDRESS, 30);
        builder.addDnsServer(config.remoteDns != null ? config.remoteDns.split(":")[0] : "8.8.8.8");
        VpnRouteHelper.addRoutes(builder);
    }

    static String[] methodAndPassword(URI serverUri) {
        String userInfo = serverUri.getRawUserInfo();
        if (userInfo == null) {
            throw new IllegalArgumentException("ss uri without method and password");
        }
        // A colon in the raw user info marks the plain method:password form, read via getUserInfo
        // so percent escapes are decoded. Otherwise the info is treated as unpadded URL-safe
        // base64 and decoded as UTF-8.
        String plain = userInfo.contains(":") ? serverUri.getUserInfo()
                : new String(Base64.decode(userInfo, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
        // The split is at the first colon only, so "aes-256-gcm:pa:ss" gives method "aes-256-gcm"
        // and password "pa:ss".
        int colon = plain.indexOf(':');
        return new String[] {plain.substring(0, colon), plain.substring(colon + 1)};
    }

    @Override
    public JSONObject buildConfig(VpnConfig config, URI serverUri, ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo) {
        try {
            String[] methodPassword = methodAndPassword(serverUri);
            JSONObject tun = new JSONObject()
                    .put("protocol", "tun")
                    .put("tun_interface_address", LOCAL_ADDRESS + "/30")
                    .put("tun_device_fd", pfd.getFd());
            return new JSONObject()
                    .put("server", serverUri.getHost())
                    .put("server_port", serverUri.getPort())
                    .put("method", methodPassword[0])
                    .put("password", methodPassword[1])
                    .put("mode", "tcp_and_udp")
                    .put("dns", config.remoteDns != null ? config.remoteDns : "8.8.8.8")
                    .put("locals", new JSONArray().put(tun));
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped to keep the interface method signature.
            throw new RuntimeException("build ss config", e);
        }
    }
}
