/*
 * Implements the protocol contract for WireGuard URIs. The private key comes from the user-info
 * part, host and port from the authority, and publickey, address and mtu from the query. configure
 * applies MTU, address, DNS and routes to the VPN builder; buildConfig emits a wireguard JSON
 * config with one tun local.
 */
package cc.evrofen.agent.ss;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.QueryParams;
import util.VpnRouteHelper;

/**
 * WireGuard: wg://私钥@host:port?publickey=...&address=10.0.0.2/32[&mtu=1420]
 */
class WireGuardProtocol implements ProtocolHandler {
    @Override
    public void configure(VpnService.Builder builder, VpnConfig config, URI serverUri, VpnRuntimeInfo runtimeInfo) {
        QueryParams params = new QueryParams(serverUri.getRawQuery());
        String mtu = params.get("mtu");
        // MTU defaults to 1420 and is reduced by adjMtu, e.g. mtu=1420 with adjMtu 80 gives 1340;
        // a non-numeric mtu throws NumberFormatException.
        builder.setMtu((mtu != null ? Integer.parseInt(mtu) : 1420) - (config.adjMtu != null ? config.adjMtu : 0));
        String[] address = (params.get("address") != null ? params.get("address") : "10.0.0.2/32").split("/");
        builder.addAddress(address[0], Integer.parseInt(address[1]));
        builder.addDnsServer(config.remoteDns != null ? config.remoteDns.split(":")[0] : "8.8.8.8");
        VpnRouteHelper.addRoutes(builder);
    }

    @Override
    public JSONObject buildConfig(VpnConfig config, URI serverUri, ParcelFileDescriptor pfd, VpnRuntimeInfo runtimeInfo) {
        try {
            QueryParams params = new QueryParams(serverUri.getRawQuery());
            JSONObject tun = new JSONObject().put("protocol", "tun").put("tun_device_fd", pfd.getFd());
            return new JSONObject()
                    .put("protocol", "wireguard")
                    .put("server", serverUri.getHost())
                    .put("server_port", serverUri.getPort())
                    .put("private_key", serverUri.getUserInfo())
                    .put("public_key", params.get("publickey"))
                    .put("address", params.get("address"))
                    .put("locals", new JSONArray().put(tun));
        } catch (JSONException e) {
            throw new RuntimeException("build wireguard config", e);
        }
    }
}
