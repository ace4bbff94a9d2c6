package standin;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the kernel's side of raw file descriptors, which Robolectric's ParcelFileDescriptor
 * lacks on a JVM: detachFd hands the descriptor over (kept open here, as the kernel keeps it until
 * its owner closes it), and fromFd(int) duplicates a raw descriptor by reopening /proc/self/fd/N
 * with the descriptor's access mode.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptor extends org.robolectric.shadows.ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor realPfd;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, realPfd);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        File link = new File("/proc/self/fd/" + fd);
        if (fd < 0 || !link.exists()) {
            throw new IOException("EBADF (Bad file descriptor): " + fd);
        }
        // The access mode is the low two bits of the octal "flags:" line (0 read, 1 write, 2 both).
        String flags = Files.readAllLines(new File("/proc/self/fdinfo/" + fd).toPath()).get(1).split("\\s+")[1];
        int access = Integer.parseInt(flags, 8) & 3;
        try {
            return ParcelFileDescriptor.open(link, access == 0 ? ParcelFileDescriptor.MODE_READ_ONLY
                    : access == 1 ? ParcelFileDescriptor.MODE_WRITE_ONLY : ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            throw new IOException(e);
        }
    }
}
