/*
 * Each call binds a listener in a fresh temporary directory, connects and accepts, then removes
 * the path. It copies both channels' descriptor numbers into fd1 and fd2 reflectively.
 */
package standin;

import android.system.ErrnoException;
import android.system.OsConstants;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the kernel's socketpair(2) behind android.system.Os.socketpair (Libcore.os reaches
 * libcore.io.Linux, whose native methods do nothing under Robolectric): a real connected AF_UNIX
 * stream pair of this machine, made by connecting to a listening socket on a temporary path. Its two
 * descriptors are put into the caller's FileDescriptors; the channels are kept so they stay open.
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowLinux extends org.robolectric.shadows.ShadowLinux {
    private static final List<SocketChannel> PAIRS = new CopyOnWriteArrayList<>();

    @Implementation
    protected void socketpair(int domain, int type, int protocol, FileDescriptor fd1, FileDescriptor fd2) throws ErrnoException {
        // Unlike socketpair(2), domain, type and protocol are ignored, giving an AF_UNIX stream
        // pair.
        try {
            Path dir = Files.createTempDirectory("socketpair");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("s"));
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                SocketChannel one = SocketChannel.open(address);
                SocketChannel other = server.accept();
                PAIRS.add(one);
                PAIRS.add(other);
                setFd(fd1, one);
                setFd(fd2, other);
            } finally {
                Files.deleteIfExists(address.getPath());
                Files.delete(dir);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new ErrnoException("socketpair", OsConstants.EIO, e);
        }
    }

    private static void setFd(FileDescriptor fd, SocketChannel channel) throws ReflectiveOperationException {
        Field fdVal = channel.getClass().getDeclaredField("fdVal");
        fdVal.setAccessible(true);
        Field fdField = FileDescriptor.class.getDeclaredField("fd");
        fdField.setAccessible(true);
        fdField.setInt(fd, fdVal.getInt(channel));
    }
}
