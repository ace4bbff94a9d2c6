package standin;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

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
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the media server's SoundPool decoder, the host's part Robolectric leaves out: a
 * load (by path or by descriptor) decodes the file with javax.sound and then reports the load
 * completion (status 0, or 1 when the file can't be decoded) DECODE_MS later on the looper of the
 * thread that set the listener, or the main looper, as SoundPool's event handler does; unload
 * forgets a loaded id.
 */
@Implements(SoundPool.class)
public class ShadowSoundPool extends org.robolectric.shadows.ShadowSoundPool {
    /** The media server's decode time: the completion comes after the load has answered. */
    private static final long DECODE_MS = 100;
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
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return loaded(path, priority, decodes(in));
        } catch (IOException e) {
            return loaded(path, priority, false);
        }
    }

    @Implementation
    protected int load(FileDescriptor fd, long offset, long length, int priority) throws ReflectiveOperationException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        String path = "/proc/self/fd/" + field.getInt(fd);
        try {
            path = Files.readSymbolicLink(Paths.get(path)).toString();
            // Not closed: the stream shares the caller's descriptor.
            FileInputStream in = new FileInputStream(fd);
            in.getChannel().position(offset);
            return loaded(path, priority, decodes(new BoundedInputStream(in, length)));
        } catch (IOException e) {
            return loaded(path, priority, false);
        }
    }

    @Implementation
    protected boolean unload(int soundId) {
        return mLoaded.remove(soundId);
    }

    private int loaded(String path, int priority, boolean decoded) {
        int id = super.load(path, priority);
        mLoaded.add(id);
        if (mListener != null) {
            SoundPool.OnLoadCompleteListener listener = mListener;
            mHandler.postDelayed(() -> listener.onLoadComplete(realPool, id, decoded ? 0 : 1), DECODE_MS);
        }
        return id;
    }

    /**
     * javax.sound reads only the formats the JDK handles by default, such as WAV, AIFF and AU. An
     * MP3 or Ogg file that Android's SoundPool plays therefore reports status 1 here.
     */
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
