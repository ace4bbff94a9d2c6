/*
 * Tracks the Wi-Fi displays in range, one connected display that is added on the main looper as a
 * presentation display, and one MediaRecorder encoder, all in static state. Events reach the
 * helper's callback on a single scheduler thread after 200 ms.
 */
package standin;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in for the device's display side that the helper app (HelperApp) drives: the Wi-Fi displays
 * (Miracast sinks) in range, which the host tells of ("host ScreenDevices.wifiDisplay NAME ADDRESS",
 * "host ScreenDevices.wifiDisplayGone ADDRESS"); the connected one, which becomes a presentation
 * display named NAME; and the screen capture encoder, a MediaRecorder on the screen. Display events
 * go out as the helper's onStartScanWifiDisplay (eventtype 0 found, 1 lost, 2 connected,
 * 3 disconnected) a moment after the request, as the device's Wi-Fi display service reports them.
 */
public class ScreenDevices {
    private static final String TAG = "ScreenDevices";
    private static final long EVENT_DELAY_MS = 200;
    private static final Map<String, String> IN_RANGE = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor();
    private static BiConsumer<String, Bundle> sSend = (method, params) -> { };
    private static boolean sScanning;
    private static String sConnected;
    private static int sDisplayId;
    private static MediaRecorder sRecorder;
    private static boolean sRecording;
    private static boolean sPaused;

    /** A Wi-Fi display comes in range; a running scan finds it. */
    public static synchronized void wifiDisplay(String name, String address) {
        IN_RANGE.put(address, name);
        if (sScanning) {
            event(0, "available", name, address);
        }
    }

    /** A Wi-Fi display goes out of range; a running scan loses it, a connection to it ends. */
    public static synchronized void wifiDisplayGone(String address) {
        String name = IN_RANGE.remove(address);
        if (sScanning && name != null) {
            event(1, "available", name, address);
        }
        if (address.equals(sConnected)) {
            disconnect();
        }
    }

    /** The helper's Wi-Fi display and encoder methods; events go to send(method, params). */
    static synchronized Bundle call(String method, Bundle extras, BiConsumer<String, Bundle> send) {
        sSend = send;
        Bundle reply = new Bundle();
        switch (method) {
            case "startScanWifiDisplay":
                sScanning = true;
                IN_RANGE.forEach((address, name) -> event(0, "available", name, address));
                break;
            case "stopScanWifiDisplay":
                sScanning = false;
                break;
            case "connectWifiDisplay": {
                // A display out of range never answers: nothing is reported.
                String address = extras.getString("address");
                String name = address == null ? null : IN_RANGE.get(address);
                if (name != null && !address.equals(sConnected)) {
                    disconnect();
                    sConnected = address;
                    // The display system runs on the main thread.
                    MAIN.post(() -> {
                        // Every connected display gets the same 1280x720 dp configuration, whereas
                        // a real Wi-Fi display's size comes from the sink.
                        sDisplayId = ShadowDisplayManager.addDisplay("w1280dp-h720dp", name);
                        wifiPresentation(sDisplayId);
                        event(2, "connected", name, address);
                    });
                }
                break;
            }
            case "disconnectWifiDisplay":
                disconnect();
                break;
            case "configEncoder":
                reply.putInt("result", configEncoder(extras.getString("path"), extras.getInt("width"),
                        extras.getInt("height"), extras.getInt("bitRate"), extras.getInt("fps"),
                        extras.getInt("audioSource")));
                break;
            case "getEncoderSurface":
                if (sRecorder != null) {
                    reply.putParcelable("surface", sRecorder.getSurface());
                }
                break;
            case "startEncode":
                reply.putInt("result", sRecorder == null || (sRecording && !sPaused) ? -1 : 0);
                if (sRecorder != null && sPaused) {
                    sRecorder.resume();
                } else if (sRecorder != null && !sRecording) {
                    sRecorder.start();
                }
                sRecording = sRecorder != null;
                sPaused = false;
                break;
            case "pauseEncode":
                reply.putInt("result", sRecording && !sPaused ? 0 : -1);
                if (sRecording && !sPaused) {
                    sRecorder.pause();
                    sPaused = true;
                }
                break;
            case "stopEncode":
                reply.putInt("result", sRecording ? 0 : -1);
                if (sRecording) {
                    sRecorder.stop();
                    sRecorder.release();
                    sRecorder = null;
                    sRecording = false;
                    sPaused = false;
                }
                break;
            default:
                return null;
        }
        Log.d(TAG, method + " " + extras + " -> " + reply);
        return reply;
    }

    /** 0 prepared, -1 bad arguments, -2 the recorder refused them. */
    private static int configEncoder(String path, int width, int height, int bitRate, int fps, int audioSource) {
        if (TextUtils.isEmpty(path) || width <= 0 || height <= 0 || bitRate <= 0 || fps <= 0) {
            return -1;
        }
        if (sRecorder != null) {
            sRecorder.release();
        }
        sRecording = false;
        sPaused = false;
        sRecorder = new MediaRecorder();
        try {
            // The helper is privileged: it may capture the device's audio output too.
            if (audioSource != -1) {
                sRecorder.setAudioSource(audioSource);
            }
            sRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            sRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            sRecorder.setVideoSize(width, height);
            sRecorder.setVideoFrameRate(fps);
            sRecorder.setVideoEncodingBitRate(bitRate);
            sRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            sRecorder.setOutputFile(path);
            sRecorder.prepare();
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "configEncoder: " + e);
            sRecorder.release();
            sRecorder = null;
            return -2;
        }
    }

    private static void disconnect() {
        if (sConnected == null) {
            return;
        }
        String address = sConnected;
        sConnected = null;
        String name = IN_RANGE.getOrDefault(address, "");
        MAIN.post(() -> {
            ShadowDisplayManager.removeDisplay(sDisplayId);
            event(3, "connected", name, address);
        });
    }

    /** A Wi-Fi presentation display (DisplayManager lists presentation displays by type and flag). */
    private static void wifiPresentation(int displayId) {
        try {
            Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
            change.setAccessible(true);
            change.invoke(null, displayId, (Consumer<DisplayConfig>) config -> {
                config.type = Display.TYPE_WIFI;
                config.flags = Display.FLAG_PRESENTATION;
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void event(int type, String prefix, String name, String address) {
        Bundle params = new Bundle();
        params.putInt("eventtype", type);
        params.putString(prefix + "wifiname", name);
        params.putString(prefix + "wifiaddress", address);
        BiConsumer<String, Bundle> send = sSend;
        EVENTS.schedule(() -> send.accept("onStartScanWifiDisplay", params), EVENT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    static synchronized void reset() {
        IN_RANGE.clear();
        sScanning = false;
        sConnected = null;
        sRecorder = null;
        sRecording = false;
        sPaused = false;
    }
}
