// Stand-in for the client side of the device's unix sockets (android.net.LocalSocket, which has none under the host): it
// connects over a real unix-domain socket of the JVM, reached through a short symbolic link to the socket's folder, since
// a socket's path is limited to about 108 bytes; it prints the connection (LocalSocket.connect: PATH). Descriptors to send
// are not sent: the JVM can't pass a descriptor.
package org.cocos2dx.lib;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Path path = Paths.get(endpoint.getName());
        Path link = Files.createTempDirectory("sock").resolve("d");
        Files.createSymbolicLink(link, path.getParent());
        try {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(link.resolve(path.getFileName())));
        } finally {
            Files.delete(link);
            Files.delete(link.getParent());
        }
        System.out.println("LocalSocket.connect: " + path);
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // the JVM can't pass a descriptor: the hand-over carries only what is written
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
