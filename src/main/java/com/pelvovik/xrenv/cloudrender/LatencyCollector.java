/*
 * Logs decoder input and output times under one tag; it does nothing else with them.
 */
package com.pelvovik.xrenv.cloudrender;

import android.util.Log;

public class LatencyCollector {
    private static final String TAG = "LatencyCollector";

    public static void DecoderInput(long decoderTime) {
        Log.d(TAG, "DecoderInput : " + decoderTime);

    }

    public static void DecoderOutput(long decoderTime) {
        Log.d(TAG, "DecoderOutput : " + decoderTime);

    }


}
