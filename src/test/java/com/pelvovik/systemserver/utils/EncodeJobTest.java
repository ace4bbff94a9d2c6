package com.pelvovik.systemserver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import com.pelvovik.xrenv.media.XRScreenRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.NativeEncoder;
import standin.ScreenDevices;
import standin.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class EncodeJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Job 29: configEncoder needs a config listener; pause needs a start; stop only once; the
     * results of config, start, pause and stop reach native.
     */
    @Test
    public void screenRecordingStatesReachNative() throws Exception {
        Host.start();
        XREncodeUtil util = XREncodeUtil.getInstance();
        String file = new File(tmp.getRoot(), "rec.mp4").getPath();
        assertEquals(-1, util.configEncoder(0, file, 640, 480, 1000000, 30, -1));
        util.setConfigEncoderListener(5);
        util.setEncoderStateListener(6);
        assertEquals(-4, util.pauseEncode());
        util.configEncoder(0, file, 640, 480, 1000000, 30, -1);
        util.startEncode();
        util.pauseEncode();
        util.stopEncode();
        assertEquals(-4, util.stopEncode());
        List<String> expected = Arrays.asList(
                "native <- nativeCallConfigEncoderFunction(5, 0, \"" + file + "\", 640, 480, 1000000, 30, -1, 0)",
                "native <- nativeCallEncoderStateFunction(6, 0, 0)",
                "native <- nativeCallEncoderStateFunction(6, 1, 0)",
                "native <- nativeCallEncoderStateFunction(6, 2, 0)");
        Host.pumpUntil(() -> Host.callbacks().containsAll(expected), 2000);
        assertTrue(Host.callbacks().toString(), Host.callbacks().containsAll(expected));
        // a cast to a connected Wi-Fi display encodes the surface of its presentation's window
        ScreenDevices.wifiDisplay("Room", "02:00:00:00:00:01");
        Host.replay("startProtocolScan 4", "wait 500", "connect \"presentation:Room (02:00:00:00:00:01)\" \"\" \"\" 0 4 0 0 0", "wait 800");
        assertTrue(((Surface) NativeEncoder.call("getEncoderSurface")).isValid());
        Host.quit();
    }

    /** A recorder stopped before it started fails the stop, but is released all the same. */
    @Test
    @Config(shadows = ShadowMediaRecorder.class)
    public void recorderStoppedBeforeStartIsReleased() {
        XRScreenRecorder recorder = new XRScreenRecorder();
        assertEquals(0, recorder.configEncoder(new File(tmp.getRoot(), "rec.mp4").getPath(), 640, 480, 1000000, 30, -1));
        assertEquals(-11, recorder.stopEncode());
        assertEquals(-1, recorder.stopEncode());
    }
}
