package util;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * 分配本机空闲端口: 分配时占住, release 后交给使用者, 同一批分配的端口互不相同
 */
public class PortAllocator {
    private final List<Closeable> held = new ArrayList<>();

    public long allocate(boolean tcp) {
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            if (tcp) {
                ServerSocket socket = new ServerSocket();
                socket.bind(new InetSocketAddress(loopback, 0));
                held.add(socket);
                return socket.getLocalPort();
            }
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
            held.add(socket);
            return socket.getLocalPort();
        } catch (IOException e) {
            // Sockets bound by earlier calls stay held until release.
            throw new RuntimeException("allocate port", e);
        }
    }

    public void release() {
        for (Closeable socket : held) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // Clearing the list lets the same allocator start a new batch.
        held.clear();
    }
}
