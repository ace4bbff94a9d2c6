/*
 * Tests audio, sound pool, media store and storage. The long test starts Host once, drives each
 * manager through Host.call, and matches native callbacks in Host's record. The three rule tests
 * build the managers directly under a plain Application and check their error codes. files() makes
 * a short silent WAV and a text file to load, and opened() counts this process's descriptors on a
 * file, which proves that an unload closed one.
 */
package com.pelvovik.systemserver.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import com.pelvovik.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import standin.Host;

/** Audio, sound pool, media store and storage through the start, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A short silent WAV file and a file that is no sound, in a new folder. */
    private File[] files() throws Exception {
        // Each call makes a new folder, so a second call yields separate files.
        File dir = tmp.newFolder();
        File wav = new File(dir, "beep.wav");
        // 3200 bytes of 16-bit mono audio is 1600 frames, matching the length passed, and at 16
        // kHz that is 0.1 s of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[3200]),
                new AudioFormat(16000, 16, 1, true, false), 1600), AudioFileFormat.Type.WAVE, wav);
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "not a sound".getBytes("UTF-8"));
        return new File[]{wav, text};
    }

    /** How many of this process's descriptors are open on the file. */
    private static long opened(File file) throws Exception {
        long n = 0;
        // Each entry in /proc/self/fd links to what its descriptor refers to, and canonicalising
        // the entry follows that link. exists() skips entries whose target is gone by the time
        // they are checked. This only works where /proc exists, as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            n += fd.exists() && fd.getCanonicalFile().equals(file.getCanonicalFile()) ? 1 : 0;
        }
        return n;
    }

    private static void broadcastVolume(int streamType) throws Exception {
        // Each volume broadcast is followed by 100 ms so its receiver can run.
        Host.replay("broadcast android.media.VOLUME_CHANGED_ACTION android.media.EXTRA_VOLUME_STREAM_TYPE="
                + streamType, "wait 100");
    }

    /** One start for all three: the managers are process singletons. */
    @Test
    public void audioSoundPoolMediaStoreAndStorage() throws Exception {
        File[] files = files();
        // The quoted WAV path is the form passed to load by name, and the sound pool's completion
        // line repeats it.
        String wav = "\"" + files[0] + "\"";
        Host.start();
        // a volume change reaches native; a sound loaded by name reports its load, plays, unloads
        Host.call("audioManagerInit");
        Host.call("registerAudioInfoListener", "1", "2");
        Host.call("setCompletionCallback", "3", "4");
        // Stream 3 is set to level 7, so its broadcast must reach native with 7, the 15 that the
        // check expects as the maximum, and stream type 3.
        assertEquals(0, Host.call("setAudioLevel", "3", "7"));
        broadcastVolume(3);
        assertTrue(Host.called("nativeCallAudioFunction(1, 2, 7, 15, 3)"));
        // load answers the id that the later load completion carries.
        int id = (int) Host.call("load", wav);
        // A broadcast for stream 99 must not reach native, which the check for ", 99)" below
        // confirms.
        broadcastVolume(99);
        // For a sound loaded this way the name argument is empty; success is 1, and 3, 4 are the
        // completion ids set above.
        assertTrue(Host.pumpUntil(() -> Host.called("nativeCallAudioLoadCompletion(\"\", " + id + ", 1, 3, 4)"), 2000));
        assertFalse(Host.called(", 99)"));
        assertEquals(0, Host.call("playSound", "" + id));
        assertEquals(0, Host.call("unload", "" + id));
        // the unload of a sound loaded by descriptor closes that descriptor
        File own = files()[0];
        // detachFd hands over the raw descriptor, so only the audio manager holds it from here on.
        int soundFd = ParcelFileDescriptor.open(own, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
        int fdId = (int) Host.call("load", "" + soundFd);
        assertTrue(Host.pumpUntil(() -> Host.called("nativeCallAudioLoadCompletion(\"\", " + fdId + ", 1, 3, 4)"), 2000));
        assertEquals(0, Host.call("unload", "" + fdId));
        // No descriptor on the file may stay open after the unload.
        assertEquals(0, opened(own));
        // the one-shot play does not wait forever on a file that is no sound
        assertEquals(-1, Host.call("play", "\"" + files[1] + "\""));

        // sound pool: load answers 0, the sound id comes with the load completion
        Host.call("soundPoolInit");
        Host.call("setLoadCompletionCallback", "5", "6");
        // The pool's load takes an fd:-prefixed path and the name and answers 0. Sound id 1, the
        // first sound in this pool, arrives with the completion.
        assertEquals(0, Host.call("load", "fd:" + files[0], wav));
        assertTrue(Host.pumpUntil(() -> Host.called("nativeCallAudioLoadCompletion(" + wav + ", 1, 1, 5, 6)"), 2000));
        assertEquals(0, Host.call("play", "1"));
        assertEquals(0, Host.call("unloadSound", "1"));

        // an inserted image's file and path; storage sizes
        int fd = (int) Host.call("insertImage", "\"shots/a.png\"");
        String path = (String) Host.call("getPathFromFd", "" + fd);
        assertTrue(path.endsWith("/Pictures/shots/a.png") && new File(path).exists());
        assertEquals(0, Host.call("requestRefreshAlbum", "\"" + path + "\""));
        // once that descriptor is closed, an insert given its number again gets its own path
        ParcelFileDescriptor.adoptFd(fd).close();
        int again = (int) Host.call("insertImage", "\"shots/b.png\"");
        assertEquals(fd, again);
        assertTrue(IPMediaStoreManager.getInstance().getPathFromFd(again).endsWith("/Pictures/shots/b.png"));
        // Both sizes are read from the machine's storage and must be positive.
        assertTrue((long) Host.call("getTotalSize") > 0);
        assertTrue((long) Host.call("getAvailableSize") > 0);
        Host.quit();
    }

    @Test
    @Config(application = Application.class)
    public void audioRules() throws Exception {
        // The application is handed to Utils first, because this manager is built directly without
        // Host.start.
        Utils.setApplication(RuntimeEnvironment.getApplication());
        IPAudioManager audio = new IPAudioManager();
        audio.init();
        // -2 is the answer for a missing file, for a level above the stream's maximum, and for ids
        // that were never loaded.
        assertEquals(-2, audio.load("/no/such.wav"));
        assertEquals(-2, audio.setLevel(3, audio.getMaxLevel(3) + 1));
        assertEquals(-2, audio.playSound(42));
        assertEquals(-2, audio.unload(42));
    }

    @Test
    @Config(application = Application.class)
    public void soundPoolRules() throws Exception {
        File[] files = files();
        IPSoundPool pool = new IPSoundPool();
        pool.init();
        pool.setCompletionCallback(7, 8);
        int fd = ParcelFileDescriptor.open(files[1], ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
        // load answers 0 even for a file that isn't sound; the failure shows only in the
        // completion.
        assertEquals(0, pool.load(fd, files[1].getPath()));
        // a file that can't be decoded is reported with success 0
        assertTrue(Host.pumpUntil(() -> Host.called("nativeCallAudioLoadCompletion(\"" + files[1] + "\", 1, 0, 7, 8)"), 2000));
        assertEquals(-2, pool.play(42));
        assertEquals(-2, pool.unload(42));
        // after exit the loaded sound's unload and a new load are refused
        pool.exit();
        assertEquals(-2, pool.unload(1));
        assertEquals(-2, pool.load(ParcelFileDescriptor.open(files[0], ParcelFileDescriptor.MODE_READ_ONLY).detachFd(), files[0].getPath()));
    }

    @Test
    @Config(application = Application.class)
    public void mediaAndStorageRules() {
        Utils.setApplication(RuntimeEnvironment.getApplication());
        // A path with no file gives -1, and a descriptor the store never handed out maps to null.
        assertEquals(-1, IPMediaStoreManager.getInstance().requestRefreshAlbum("/no/such.png"));
        assertEquals(null, IPMediaStoreManager.getInstance().getPathFromFd(12345));
        IPStorageManager storage = IPStorageManager.getInstance();
        assertEquals(-1, storage.getAppSize("com.example.app"));
        assertEquals(-21, storage.getDataSize("android://no.such.app"));
    }
}
