/*
 * Receives raw PCM for the stream over UDP and plays it at once on a media AudioTrack. Datagrams
 * are written in arrival order, and the loop runs until the socket fails.
 */
package com.pelvovik.xrenv.cloudrender;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Plays the stream's audio: UDP datagrams on its port, each 16-bit stereo PCM at 48 kHz, written
 * to an AudioTrack as they come.
 */
class AudioStreamThread extends Thread {
    private static final String TAG = "AudioStreamThread";
    private static final int SAMPLE_RATE = 48000;
    /**
     * No UDP payload exceeds 65535 bytes, so one receive never truncates a datagram; this size is
     * also the floor for the track buffer.
     */
    private static final int MAX_PACKET = 65536;

    private final int mPort;

    AudioStreamThread(int port) {
        super("CRAudioThread");
        setDaemon(true);
        mPort = port;
    }

    @Override
    public void run() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(bufferSize, MAX_PACKET))
                .build();
        // try-with-resources closes the socket on exit, and the finally block releases the track
        // even if binding the port fails.
        try (DatagramSocket socket = new DatagramSocket(mPort)) {
            Log.i(TAG, "receiving audio on port " + mPort);
            track.play();
            byte[] buf = new byte[MAX_PACKET];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            long total = 0;
            while (true) {
                socket.receive(packet);
                // A blocking write waits for room in the track buffer, which paces the loop to
                // playback speed.
                track.write(buf, 0, packet.getLength());
                total += packet.getLength();
                // total feeds only this log line.
                Log.d(TAG, "audio bytes played " + total);
            }
        } catch (IOException e) {
            Log.e(TAG, "audio stream stopped: " + e);
        } finally {
            track.release();
        }
    }
}
