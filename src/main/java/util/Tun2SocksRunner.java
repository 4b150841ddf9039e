/*
 * Launches the tun2socks binary from the app's native library folder as a child process and passes
 * it the tun descriptor. The constructor fixes the argument list. start creates the process,
 * starts a thread that drains the merged output, waits for the exit and posts the listener onto
 * the queue, and then sends the descriptor. stop destroys that process, whose exit fires the same
 * callback, so the listener marks the end whether or not a process was started.
 */
package util;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行 tun2socks (应用原生库目录里的 libtun2socks.so): 把 tun 接口的流量转给本地 socks 端口.
 * 进程通过 sock-path 上的 unix socket 取得 tun 的 fd; 进程结束时在队列中回调 listener.
 */
public class Tun2SocksRunner {
    private static final String TAG = "Sfox.Tun2Socks";

    public interface Tun2SocksListener {
        void call();
    }

    private final TaskQueue queue;
    private final ParcelFileDescriptor tun;
    private final List<String> command = new ArrayList<>();
    private final File sockPath;
    private final Tun2SocksListener listener;
    private Process process;

    public Tun2SocksRunner(TaskQueue queue, ParcelFileDescriptor tun, String netifAddress, String netmask, String ipv6Address, int mtu,
                           long socksPort, long dnsPort, Tun2SocksListener listener) {
        this.queue = queue;
        this.tun = tun;
        this.listener = listener;
        this.sockPath = new File(AppContext.getDataDir(), "sock_path");
        String libDir = AppContext.getNativeLibraryDir();
        command.addAll(Arrays.asList(new File(libDir, "libtun2socks.so").getAbsolutePath(),
                "--netif-ipaddr", netifAddress, "--netif-netmask", netmask,
                "--socks-server-addr", "127.0.0.1:" + socksPort, "--tunmtu", String.valueOf(mtu),
                "--sock-path", sockPath.getAbsolutePath(), "--enable-udprelay", "--loglevel", "notice"));
        if (ipv6Address != null) {
            command.addAll(Arrays.asList("--netif-ip6addr", ipv6Address));
        }
        // A dnsPort of 0 or less leaves out the DNS gateway option.
        if (dnsPort > 0) {
            command.addAll(Arrays.asList("--dnsgw", "127.0.0.1:" + dnsPort));
        }
    }

    public void start() throws IOException {
        Log.i(TAG, "start: " + command);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A final copy that the waiter thread keeps using, independent of the mutable field.
        final Process started = process;
        new Thread(() -> {
            // 读掉 tun2socks 的输出, 否则管道写满后它会阻塞
            try (InputStream out = started.getInputStream()) {
                byte[] buffer = new byte[4096];
                while (out.read(buffer) >= 0) {
                }
            } catch (IOException ignored) {
            }
            try {
                started.waitFor();
            } catch (InterruptedException ignored) {
            }
            // Reached only after the output has hit end of stream and waitFor has returned, so on
            // that path the exit code is known.
            Log.i(TAG, "exit: " + started.exitValue());
            queue.post(listener::call);
        }, "Tun2SocksWait").start();
        // The descriptor is sent only after the waiter thread is running, so if sending fails the
        // process still exists and stop can destroy it.
        sendFd();
    }

    // tun2socks 启动后在 sock-path 上等 fd, 多试几次
    private void sendFd() throws IOException {
        IOException last = null;
        // Five tries, sleeping 50, 100, 200, 400 and 800 ms after each failure (1550 ms in all)
        // before the last error is thrown.
        for (int i = 0; i < 5; i++) {
            try (LocalSocket socket = new LocalSocket()) {
                socket.connect(new LocalSocketAddress(sockPath.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                socket.setFileDescriptorsForSend(new FileDescriptor[] {tun.getFileDescriptor()});
                // A byte has to be written so that the descriptor set above travels with it as
                // ancillary data.
                socket.getOutputStream().write(42);
                return;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(50L << i);
                } catch (InterruptedException ignored) {
                }
            }
        }
        throw last;
    }

    // 进程没起来时 (start 失败) 也要回调, 驱动等这个回调才算停完
    public void stop() {
        if (process != null) {
            process.destroy();
        } else {
            queue.post(listener::call);
        }
    }
}
