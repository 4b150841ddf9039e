/*
 * Resolves host names on the underlying network and reports each result through the native
 * dispatchResponse, keyed by the caller's token. create picks the implementation by platform
 * level. Android Q and later use the platform asynchronous DNS API, with callbacks delivered on
 * VpnService.queue. Older versions run blocking getAllByName lookups on a pool of ten threads.
 * Both get the network from getNetwork, which prefers the network last pushed to the listener
 * registered in start and otherwise asks the listener for its current one.
 */
package cc.evrofen.agent;

import android.os.Build;

import cc.evrofen.common.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public abstract class DnsResolver implements Driver.DnsResolver {
    /**
     * Written only by the listener registered in start; null means fall back to the listener's
     * current network.
     */
    NetworkListener.Network network = null;

    private NetworkListener.Network resolveNetwork() {
        // Copied to a local so the null check and the return see the same value.
        NetworkListener.Network network = this.network;
        return network == null ? VpnService.networkListener.currentNetwork() : network;
    }

    NetworkListener.Network getNetwork() {
        // Blocks the calling thread until the queue runs resolveNetwork, so the field is read on
        // the same queue that writes it.
        return VpnService.queue.callSync(this::resolveNetwork);
    }

    public static DnsResolver create() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new DnsResolver29() : new DnsResolver23();
    }

    private final static class DnsResolver23 extends DnsResolver {
        /**
         * Ten threads, so at most ten blocking lookups run at once; further requests wait in the
         * pool.
         */
        ExecutorService executor = Executors.newFixedThreadPool(10);

        private void resolveByName(String name, long token, boolean ipv6) {
            try {
                NetworkListener.Network network = getNetwork();
                if (network == null) {
                    Log.d("Sfox.LocalDns", "resolve " + name + " no underling network");
                    dispatchResponse(token, name, null, "no underling network");
                    return;
                }

                StringBuilder hosts = new StringBuilder();
                // Resolving through the Network object binds the lookup to that network; the
                // answer may hold both address families.
                InetAddress addresses[] = network.network.getAllByName(name);
                boolean first = true;
                for (InetAddress ia : addresses) {
                    // Keeps only the requested family; for two IPv4 answers and one IPv6 answer
                    // with ipv6 false, hosts ends as two comma-separated entries.
                    if (!(ipv6 ? ia instanceof Inet6Address : ia instanceof Inet4Address)) {
                        continue;
                    }
                    String host = ia.getHostAddress();
                    if (first) {
                        first = false;
                    } else {
                        hosts.append(",");
                    }
                    hosts.append(host);
                }

                String hostsStr = hosts.toString();
                Log.i("Sfox.LocalDns", name + ": ==> [" + hostsStr + "]");
                // An empty list is sent as null ips with a null error, such as an AAAA request for
                // a name that has only IPv4 addresses.
                dispatchResponse(token, name, hostsStr.isEmpty() ? null : hostsStr, null);
            } catch (Exception e) {
                Log.e("Sfox.LocalDns", name + ": ==> " + e.toString());
                dispatchResponse(token, name, null, e.toString());
            }
        }

        public void resolve(long token, String name, boolean ipv6) {
            // Returns at once; the answer arrives later through dispatchResponse from a pool
            // thread.
            executor.submit(() -> resolveByName(name, token, ipv6));
        }
    }

    private final static class DnsResolver29 extends DnsResolver {
        public void resolve(long token, String name, boolean ipv6) {
            NetworkListener.Network network = getNetwork();
            if (network == null) {
                Log.d("Sfox.LocalDns", "resolve " + name + " no underling network");
                dispatchResponse(token, name, null, "no underling network");
                return;
            }
            int net_type = ipv6 ? android.net.DnsResolver.TYPE_AAAA : android.net.DnsResolver.TYPE_A;

            // The queue is the callback executor, so onAnswer and onError run on VpnService.queue;
            // the null cancellation signal leaves the query uncancellable.
            android.net.DnsResolver.getInstance().query(network.network, name, net_type, android.net.DnsResolver.FLAG_NO_RETRY, VpnService.queue, null, new android.net.DnsResolver.Callback<List<InetAddress>>() {
                @Override
                public void onAnswer(List<InetAddress> answer, int rcode) {
                    // The answer already holds only the requested record type; an empty answer
                    // yields an empty string, which is sent as null ips with no error.
                    String hostStr = String.join(",", answer.stream().map(InetAddress::getHostAddress).collect(Collectors.toList()));
                    Log.i("Sfox.LocalDns", name + ": ==> [" + hostStr + "]");
                    dispatchResponse(token, name, hostStr.isEmpty() ? null : hostStr, null);
                }

                @Override
                public void onError(android.net.DnsResolver.DnsException e) {
                    Log.e("Sfox.LocalDns", name + ": ==> " + e.toString());
                    dispatchResponse(token, name, null, e.toString());
                }
            });
        }
    }

    /**
     * Exactly one of ips and error is non-null for each call made in this file.
     */
    static native void dispatchResponse(long token, String domain, String ips, String error);

    public void start() {
        // Registered under this, which is the key stop uses to remove it.
        VpnService.networkListener.addListener(this, new NetworkListener.Listener() {
            @Override
            public void onNetworkChanged(NetworkListener.Network network) {
                assert VpnService.queue.isCurrent();
                Log.d("Sfox.LocalDns", "onNetworkChanged: " + network);
                DnsResolver.this.network = network;
            }
        });
    }

    public void stop() {
        VpnService.networkListener.removeListener(this);
    }
}
