/*
 * ParcelFileDescriptor's fromFd here reopens a raw descriptor through /proc, and dup and fromFd
 * copy sockets with dup(2) through the JDK, in place of Android's duplication.
 */
package standin;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the kernel's side of raw file descriptors, which Robolectric's ParcelFileDescriptor
 * lacks on a JVM: detachFd hands the descriptor over (kept open here, as the kernel keeps it until
 * its owner closes it; adoptFd(int) takes it back), and fromFd(int) duplicates a raw descriptor by
 * reopening /proc/self/fd/N with the descriptor's access mode. A socket (ShadowLinux's socketpair)
 * can't be reopened or copied
 * to a file as Robolectric's dup(FileDescriptor) does: dup and fromFd duplicate its descriptor itself
 * (dup(2), through the JDK's sun.nio.ch.InheritedChannel.dup).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptor extends org.robolectric.shadows.ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor realPfd;
    private boolean mSocket;

    @Implementation
    protected int getFd() {
        return mSocket ? fdOf(realPfd.getFileDescriptor()) : super.getFd();
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        int fd = fdOf(orig);
        return isSocket(fd) ? dupSocket(fd) : org.robolectric.shadows.ShadowParcelFileDescriptor.dup(orig);
    }

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, realPfd);
        return fd;
    }

    /**
     * adoptFd takes a raw descriptor over without a copy, so closing it closes that descriptor:
     * one that detachFd handed out is its ParcelFileDescriptor again.
     */
    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor pfd = DETACHED.remove(fd);
        if (pfd != null) {
            return pfd;
        }
        try {
            FileDescriptor raw = new FileDescriptor();
            fdField().setInt(raw, fd);
            return new ParcelFileDescriptor(raw);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        File link = new File("/proc/self/fd/" + fd);
        if (fd < 0 || !link.exists()) {
            throw new IOException("EBADF (Bad file descriptor): " + fd);
        }
        if (isSocket(fd)) {
            return dupSocket(fd);
        }
        // The access mode is the low two bits of the octal "flags:" line (0 read, 1 write, 2 both).
        String flags = Files.readAllLines(new File("/proc/self/fdinfo/" + fd).toPath()).get(1).split("\\s+")[1];
        int access = Integer.parseInt(flags, 8) & 3;
        try {
            // Reopening the /proc link makes a new open file with its own position, starting at 0,
            // and carries over only the access mode. Android's fromFd duplicates the descriptor,
            // so both copies share one position and every status flag, such as O_APPEND.
            return ParcelFileDescriptor.open(link, access == 0 ? ParcelFileDescriptor.MODE_READ_ONLY
                    : access == 1 ? ParcelFileDescriptor.MODE_WRITE_ONLY : ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static boolean isSocket(int fd) throws IOException {
        File link = new File("/proc/self/fd/" + fd);
        return link.exists() && Files.readSymbolicLink(link.toPath()).toString().startsWith("socket:");
    }

    private static ParcelFileDescriptor dupSocket(int fd) throws IOException {
        try {
            Method dup = Class.forName("sun.nio.ch.InheritedChannel").getDeclaredMethod("dup", int.class);
            dup.setAccessible(true);
            FileDescriptor copy = new FileDescriptor();
            fdField().setInt(copy, (int) dup.invoke(null, fd));
            ParcelFileDescriptor pfd = new ParcelFileDescriptor(copy);
            ((ShadowParcelFileDescriptor) Shadow.extract(pfd)).mSocket = true;
            return pfd;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static int fdOf(FileDescriptor fd) {
        try {
            return fdField().getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field fdField() throws NoSuchFieldException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        return field;
    }
}
