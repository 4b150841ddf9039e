/*
 * The constructor starts a daemon thread that runs serve. serve binds the socket, signals the
 * start listener, then accepts connections one after another until closed is set. For each
 * connection it reads one byte, takes the descriptors sent with it, protects the first one, closes
 * every received one, and writes a one-byte status. close may be called from any thread; an
 * exception the loop hits after close counts as a normal end.
 */
package core;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.system.ErrnoException;
import android.system.Os;

import cc.evrofen.common.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * fd 保护服务: 在 path 上的 unix socket 接收原生核心发来的 socket fd, 交给 protectFd 绕过 VPN, 回写 0 成功 1 失败.
 * 监听开始后回调 StartListener, 服务结束时回调 onComplete (close 结束时异常为 null).
 * 系统建不了 unix socket 时不监听, 也回调 StartListener: 驱动仍可直接通过 FdProtector 保护 fd.
 */
public abstract class FdProtectServer {
    private static final String TAG = "Sfox.FdProtect";

    public interface StartListener {
        void onStarted();
    }

    private final File path;
    private final StartListener startListener;
    /**
     * These fields are volatile because close writes them from other threads while the serve
     * thread reads them.
     */
    private volatile boolean closed;
    private volatile LocalSocket listenSocket;
    private volatile LocalServerSocket server;

    public FdProtectServer(String name, File path, StartListener startListener) {
        this.path = path;
        this.startListener = startListener;
        Thread thread = new Thread(this::serve, name);
        thread.setDaemon(true);
        thread.start();
    }

    public abstract void onComplete(Exception e);

    public abstract boolean protectFd(FileDescriptor fd);

    private void serve() {
        Exception error = null;
        try {
            // Removes a socket file left from an earlier run, since binding to an existing path
            // fails.
            path.delete();
            listenSocket = new LocalSocket();
            listenSocket.bind(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            // The server socket is built on the descriptor of the already bound socket.
            server = new LocalServerSocket(listenSocket.getFileDescriptor());
        } catch (Exception e) {
            Log.e(TAG, "no unix socket on this system, serve without listening: " + e);
            // Marks the server closed and releases whatever was created. onComplete is not called
            // on this path, only the start listener.
            close();
            startListener.onStarted();
            return;
        }
        startListener.onStarted();
        try {
            while (!closed) {
                LocalSocket socket = server.accept();
                // Each connection is closed when its block ends, whether or not handling
                // succeeded.
                try (socket) {
                    InputStream in = socket.getInputStream();
                    // A byte must be read before getAncillaryFileDescriptors returns the
                    // descriptors that arrived with it.
                    in.read();
                    FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                    // Only the first descriptor is protected, and the reply is 1 when none arrived
                    // or protection failed.
                    boolean ok = fds != null && fds.length > 0 && protectFd(fds[0]);
                    if (fds != null) {
                        for (FileDescriptor fd : fds) {
                            // Closes this process's received copies, including any beyond the
                            // first. The sender keeps its own.
                            Os.close(fd);
                        }
                    }
                    socket.getOutputStream().write(ok ? 0 : 1);
                } catch (IOException | ErrnoException e) {
                    // 一个连接出错不影响后面的连接
                    Log.e(TAG, "serve: connection exception " + e);
                }
            }
        } catch (Exception e) {
            // Once closed is set, the exception that ends accept is expected, so onComplete gets
            // null.
            if (!closed) {
                error = e;
                Log.e(TAG, "serve: exception " + e);
            }
        }
        close();
        onComplete(error);
    }

    public void close() {
        closed = true;
        try {
            // Sets closed before closing, so serve treats the resulting failure as a normal stop.
            // The server is closed before the socket it was built on.
            if (server != null) server.close();
            if (listenSocket != null) listenSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: exception " + e);
        }
    }
}
