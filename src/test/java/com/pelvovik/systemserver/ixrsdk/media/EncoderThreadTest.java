/*
 * Checks the screencast encoding path. ScreenCast.cast returns the units a client received, and
 * ScreenCast.types names the kind of each unit. One test fixes the order of the units; the other
 * casts twice in a row.
 */
package com.pelvovik.systemserver.ixrsdk.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import screencast.ScreenCast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncoderThreadTest {

    /** A client joining the server gets the SPS/PPS on open, then the IDR and slice units. */
    @Test
    public void clientGetsParameterSetsThenFrames() throws Exception {
        List<String> types = new ArrayList<>();
        for (byte[] unit : ScreenCast.cast(4, 64, 48)) {
            types.add(ScreenCast.types(unit));
        }
        // There is one entry per unit in arrival order, so the parameter sets arrive together as a
        // single combined first unit.
        assertEquals("[SPS+PPS, IDR, slice, slice]", types.toString());
    }

    /** Stopping the encoding frees the server's port, so a second cast serves its frames. */
    @Test
    public void castAgainAfterStop() throws Exception {
        ScreenCast.cast(4, 64, 48);
        assertEquals(4, ScreenCast.cast(4, 64, 48).size());
    }
}
