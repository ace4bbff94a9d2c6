package standin;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.pelvovik.utils.ThreadUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the media server's SoundPool decoder, the host's part Robolectric leaves out: a
 * load (by path or by descriptor) answers its id, decodes the file with javax.sound on a worker
 * thread, then reports the load completion (status 0, or 1 when the file can't be decoded) on the
 * looper of the thread that set the listener, or the main looper, as SoundPool's event handler
 * does; unload forgets a loaded id.
 */
@Implements(SoundPool.class)
public class ShadowSoundPool extends org.robolectric.shadows.ShadowSoundPool {
    @RealObject
    private SoundPool realPool;
    private final Set<Integer> mLoaded = ConcurrentHashMap.newKeySet();
    private SoundPool.OnLoadCompleteListener mListener;
    private Handler mHandler;

    @Override
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        mListener = listener;
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    @Implementation
    protected int load(String path, int priority) {
        return loaded(path, priority, () -> {
            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                return decodes(in);
            }
        });
    }

    @Implementation
    protected int load(FileDescriptor fd, long offset, long length, int priority) throws ReflectiveOperationException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        String path = "/proc/self/fd/" + field.getInt(fd);
        try {
            path = Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException e) {
            return loaded(path, priority, () -> false);
        }
        return loaded(path, priority, () -> {
            // Not closed: the stream shares the caller's descriptor.
            FileInputStream in = new FileInputStream(fd);
            in.getChannel().position(offset);
            return decodes(new BoundedInputStream(in, length));
        });
    }

    @Implementation
    protected boolean unload(int soundId) {
        return mLoaded.remove(soundId);
    }

    /** As the media server does: the id comes back at once, the completion after the decode. */
    private int loaded(String path, int priority, Callable<Boolean> decode) {
        int id = super.load(path, priority);
        mLoaded.add(id);
        SoundPool.OnLoadCompleteListener listener = mListener;
        Handler handler = mHandler;
        ThreadUtil.getCachedPool().execute(() -> {
            boolean decoded;
            try {
                decoded = decode.call();
            } catch (Exception e) {
                decoded = false;
            }
            int status = decoded ? 0 : 1;
            if (listener != null) {
                handler.post(() -> listener.onLoadComplete(realPool, id, status));
            }
        });
        return id;
    }

    private static boolean decodes(InputStream in) throws IOException {
        try {
            AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            return true;
        } catch (UnsupportedAudioFileException e) {
            return false;
        }
    }

    /** The length bytes from the descriptor's offset, as SoundPool reads them. */
    private static class BoundedInputStream extends FilterInputStream {
        private long mLeft;

        BoundedInputStream(InputStream in, long length) {
            super(in);
            mLeft = length;
        }

        @Override
        public int read() throws IOException {
            return mLeft-- > 0 ? super.read() : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (mLeft <= 0) {
                return -1;
            }
            int n = super.read(b, off, (int) Math.min(len, mLeft));
            mLeft -= Math.max(n, 0);
            return n;
        }
    }
}
