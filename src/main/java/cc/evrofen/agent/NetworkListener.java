/*
 * Tracks the system default network and tells registered listeners when it changes. start
 * registers a default-network callback whose onAvailable and onLost events are posted to the task
 * queue, where changeTo records the new network and notifies listeners in insertion order. The
 * listener map is also changed through the queue. A repeated report of the same network is
 * ignored, so listeners see each change once.
 */
package cc.evrofen.agent;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import util.TaskQueue;

/**
 * 底层 (非 VPN) 默认网络的监听: 网络变化在队列中通知各监听者
 */
public class NetworkListener {
    /**
     * Wraps the platform Network so equality and hashing compare the wrapped value null-safely,
     * which lets changeTo detect repeats.
     */
    public static class Network {
        public final android.net.Network network;

        Network(android.net.Network network) {
            this.network = network;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Network && Objects.equals(((Network) o).network, network);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(network);
        }

        @Override
        public String toString() {
            return "Network{" + network + "}";
        }
    }

    public interface Listener {
        void onNetworkChanged(Network network);
    }

    private final TaskQueue queue;
    private final Map<Object, Listener> listeners = new LinkedHashMap<>();
    private Network current;

    public NetworkListener(TaskQueue queue) {
        this.queue = queue;
    }

    public void start(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                queue.post(() -> changeTo(new Network(network)));
            }

            @Override
            public void onLost(android.net.Network network) {
                // Any reported loss clears the current network to null until the next onAvailable.
                queue.post(() -> changeTo(null));
            }
        });
    }

    private void changeTo(Network network) {
        if (Objects.equals(current, network)) {
            return;
        }
        current = network;
        for (Listener listener : listeners.values()) {
            listener.onNetworkChanged(network);
        }
    }

    public Network currentNetwork() {
        return current;
    }

    /**
     * Keyed by owner: adding again with the same owner replaces its listener but keeps its
     * original notification position.
     */
    public void addListener(Object owner, Listener listener) {
        queue.dispatch(() -> listeners.put(owner, listener));
    }

    public void removeListener(Object owner) {
        queue.dispatch(() -> listeners.remove(owner));
    }
}
