/*
 * Delegates to Robolectric's stop once the recorder is recording.
 */
package standin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the media server's recorder check that Robolectric leaves out: stop() on a recorder
 * that is not recording throws IllegalStateException, as MediaRecorder.stop does on a device.
 * Tests that need it name it in their @Config.
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        super.stop();
    }
}
