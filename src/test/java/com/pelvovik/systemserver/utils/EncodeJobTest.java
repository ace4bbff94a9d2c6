/*
 * Drives the XREncodeUtil singleton through the recording and cast states and checks the calls
 * that reach native by reading the lines Host records in Host.callbacks(). The second test checks
 * XRScreenRecorder's stop results under ShadowMediaRecorder. Callbacks arrive on other threads, so
 * each check waits with Host.pumpUntil before it asserts.
 */
package com.pelvovik.systemserver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.view.Surface;

import com.pelvovik.xrenv.media.XRScreenRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Host;
import standin.NativeEncoder;
import standin.ScreenDevices;
import standin.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class EncodeJobTest {
    /**
     * Each test gets a fresh folder, so the rec.mp4 output path never collides between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * configEncoder needs a config listener; pause needs a start; stop only once; the
     * results of config, start, pause and stop reach native; a cast type with no display connected
     * answers -4 alone, an unknown type -1; a configured cast keeps its surface.
     */
    @Test
    public void screenRecordingStatesReachNative() throws Exception {
        // Host is started before any XREncodeUtil call and quit at the end of the test; every
        // native callback checked below is read from Host.callbacks().
        Host.start();
        XREncodeUtil util = XREncodeUtil.getInstance();
        String file = new File(tmp.getRoot(), "rec.mp4").getPath();
        // No config listener is set yet, so this configEncoder call fails with -1.
        assertEquals(-1, util.configEncoder(0, file, 640, 480, 1000000, 30, -1));
        // Listener ids 5 and 6 come back as the first argument of every native callback, which
        // ties each expected line to its listener.
        util.setConfigEncoderListener(5);
        util.setEncoderStateListener(6);
        // Pausing before any start answers -4.
        assertEquals(-4, util.pauseEncode());
        util.configEncoder(0, file, 640, 480, 1000000, 30, -1);
        util.startEncode();
        util.pauseEncode();
        util.stopEncode();
        assertEquals(-4, util.stopEncode());
        // One config callback ends in result 0, and three state callbacks to listener 6 carry
        // states 0, 1 and 2, each with result 0; containsAll checks that they are present, not the
        // order they came in.
        List<String> expected = Arrays.asList(
                "native <- nativeCallConfigEncoderFunction(5, 0, \"" + file + "\", 640, 480, 1000000, 30, -1, 0)",
                "native <- nativeCallEncoderStateFunction(6, 0, 0)",
                "native <- nativeCallEncoderStateFunction(6, 1, 0)",
                "native <- nativeCallEncoderStateFunction(6, 2, 0)");
        // The result of pumpUntil is ignored here; the assertTrue after it prints the whole
        // callback list if one is still missing.
        Host.pumpUntil(() -> Host.callbacks().containsAll(expected), 2000);
        assertTrue(Host.callbacks().toString(), Host.callbacks().containsAll(expected));
        // a cast to a connected Wi-Fi display encodes the surface of its presentation's window
        ScreenDevices.wifiDisplay("Room", "02:00:00:00:00:01");
        // The connect target is the presentation name built from the display name and its address;
        // the waits give the scan and the connection time to settle.
        Host.replay("startProtocolScan 4", "wait 500", "connect \"presentation:Room (02:00:00:00:00:01)\" \"\" \"\" 0 4 0 0 0", "wait 800");
        util.configEncoder(1, "cast", 320, 240, 1000000, 30, -1);
        String cast = "native <- nativeCallConfigEncoderFunction(5, 1, \"cast\", 320, 240, 1000000, 30, -1, 0)";
        assertTrue(Host.pumpUntil(() -> Host.callbacks().contains(cast), 2000));
        // Two calls return the same Surface, and it is valid, which shows that the configured cast
        // keeps one surface.
        Surface surface = (Surface) NativeEncoder.call("getEncoderSurface");
        assertSame(surface, NativeEncoder.call("getEncoderSurface"));
        assertTrue(((Surface) NativeEncoder.call("getEncoderSurface")).isValid());
        // the cast window lays out and draws on its own thread: it settles before its display goes away
        ShadowLooper castLooper = shadowOf(((HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("XRTvCast")).findFirst().get()).getLooper());
        // The wait ends only when the looper is idle and has no scheduled task, so layout and
        // drawing have finished before the disconnect.
        assertTrue(Host.pumpUntil(() -> castLooper.isIdle() && castLooper.getNextScheduledTaskTime().isZero(), 5000));
        Host.replay("disConnect \"presentation:Room (02:00:00:00:00:01)\" \"\" \"\" 0 4 0 0 0", "wait 800");
        // After the disconnect, type 2 is a cast type with no display connected, and 9 is an
        // unknown type.
        util.configEncoder(2, "cast", 320, 240, 1000000, 30, -1);
        util.configEncoder(9, "cast", 320, 240, 1000000, 30, -1);
        // The unknown type reports -1 as the callback's last argument.
        String unknown = "native <- nativeCallConfigEncoderFunction(5, 9, \"cast\", 320, 240, 1000000, 30, -1, -1)";
        Host.pumpUntil(() -> Host.callbacks().contains(unknown), 2000);
        assertTrue(Host.callbacks().toString(), Host.callbacks().contains(unknown));
        // Filtering on "Function(5, 2, " and comparing against a single line proves that the -4
        // for the unconnected cast is reported once and alone.
        assertEquals(Arrays.asList("native <- nativeCallConfigEncoderFunction(5, 2, \"cast\", 320, 240, 1000000, 30, -1, -4)"),
                Host.callbacks().stream().filter(l -> l.contains("Function(5, 2, ")).collect(Collectors.toList()));
        Host.quit();
    }

    /** A recorder stopped before it started fails the stop, but is released all the same. */
    @Test
    @Config(shadows = ShadowMediaRecorder.class)
    public void recorderStoppedBeforeStartIsReleased() {
        XRScreenRecorder recorder = new XRScreenRecorder();
        assertEquals(0, recorder.configEncoder(new File(tmp.getRoot(), "rec.mp4").getPath(), 640, 480, 1000000, 30, -1));
        // A stop without a start fails with -11; the second stop gets -1 because the first stop
        // already released the recorder.
        assertEquals(-11, recorder.stopEncode());
        assertEquals(-1, recorder.stopEncode());
    }
}
