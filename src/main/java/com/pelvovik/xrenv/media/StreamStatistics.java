/*
 * Tracks timing for each frame by tracking index and reports latencies to a statistics server over
 * NetClient. Frames live in a ring of 1024 FrameTimestamp slots, and a slot is reset when a new
 * index lands on it. The receive path calls nalReceived and estimatedSent, the decoder marks input
 * and output, and releaseFrame computes the latencies and sends a report. Server replies either
 * carry a frame's tracking time or start a clock sync, which sets timeDiff and is echoed back.
 * startConnect must be called for reports and replies to flow.
 */
package com.pelvovik.xrenv.media;

import com.pelvovik.xrenv.netcore.INetRecvCallBack;
import com.pelvovik.xrenv.netcore.NetClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamStatistics {
    private final static String TAG = "StreamStatistics";
    private static int MAX_FRAMES = 1024;
    private static int FLAG_STATISTICS = 769;

    private List<FrameTimestamp> frameList;
    private String serverIp;
    private int serverPort;
    /**
     * Slots: 0 tracking to release, 1 network send to receive, 2 decoder output minus input, 3
     * half the round trip; reported in the order 0, 3, 1, 2.
     */
    private long[] latency;
    private long lastFrameTS;
    private int framesInSecond;


    /**
     * Estimated server clock minus local clock in microseconds; 0 means no sync has happened yet.
     */
    private long timeDiff;
    private NetClient statisticsClient;

    public StreamStatistics(final String ip, final int port) {
        latency = new long[4];
        lastFrameTS = 0;
        framesInSecond = 0;

        timeDiff = 0L;

        statisticsClient = new NetClient();
        statisticsClient.setCallBack(new NetServerListener());

        frameList = Collections.synchronizedList(new ArrayList<>(MAX_FRAMES));
        initFrameList(frameList, MAX_FRAMES);

        serverIp = ip;
        serverPort = port;

    }

    private void initFrameList(List<FrameTimestamp> list, int size) {
        for (int i = 0; i < size; i++) {
            list.add(new FrameTimestamp());
        }
    }

    public void startConnect() {
        statisticsClient.connect(serverIp, serverPort);
    }

    public void nalReceived(long frameIndex) {
        FrameTimestamp f = getFrame(frameIndex);
        f.nalReceived = getTimestampUs();
    }

    public void estimatedSent(long frameIndex, long timestamp) {
        FrameTimestamp f = getFrame(frameIndex);
        if (f != null) {
            if (timeDiff == 0L) {
                // Without a clock offset, the send time is taken as arrival minus half the round
                // trip; for example, arrival 10000 with received 600 and tracking 200 gives 9800.
                f.estimatedSent = (f.nalReceived - ((f.received - f.tracking) / 2));
            } else {
                // Moves the server's send timestamp onto the local clock using the synced offset.
                f.estimatedSent = (timestamp - timeDiff);
            }
        }
    }

    public void received(long frameIndex, long timestamp) {
        FrameTimestamp f = getFrame(frameIndex);
        f.received = getTimestampUs();
        f.tracking = timestamp;
    }

    public void tracking(long frameIndex) {
        FrameTimestamp f = getFrame(frameIndex);
        f.tracking = getTimestampUs();
    }

    public void decoderInput(long frameIndex) {
        FrameTimestamp f = getFrame(frameIndex);
        f.decoderInput = getTimestampUs();
    }

    public void decoderOutput(long frameIndex) {
        FrameTimestamp f = getFrame(frameIndex);
        f.decoderOutput = getTimestampUs();
    }

    public void releaseFrame(long frameIndex) {
        FrameTimestamp f = getFrame(frameIndex);
        if (f != null) {
            f.mcRelease = getTimestampUs();
            latency[0] = f.mcRelease - f.tracking;
            latency[2] = f.decoderOutput - f.decoderInput;
            latency[3] = (f.received - f.tracking) / 2;
            latency[1] = f.nalReceived - f.estimatedSent;
            // A negative network time means the clocks disagree, so half the round trip is used
            // instead.
            if (latency[1] < 0) {
                latency[1] = latency[3];
            }

            if (lastFrameTS > 0 && f.mcRelease > lastFrameTS) {
                framesInSecond = (int) (1000000L / (f.mcRelease - lastFrameTS));
            }
            lastFrameTS = f.mcRelease;

            ByteBuffer sendBuf = StatisticsData.getReportInfo(latency, frameIndex);
            statisticsClient.addFrame(sendBuf.array());
        }
    }

    private long getTimestampUs() {
        return System.nanoTime() / 1000;
    }

    private synchronized FrameTimestamp getFrame(long frameIndex) {
        // Maps an index onto one of 1024 slots; index 1025 reuses slot 1 and resets it, dropping
        // the older frame's marks.
        int index = (int) (frameIndex % MAX_FRAMES);
        FrameTimestamp f = frameList.get(index);
        if (f.frameIndex != frameIndex) {
            f.reset();
            f.frameIndex = frameIndex;
        }
        return f;
    }

    class NetServerListener implements INetRecvCallBack {

        @Override
        public int onRecv(byte[] recvByte) {
            // Reads only the first 72 bytes, so a shorter message throws; absolute reads below do
            // not move the position.
            ByteBuffer recvBuf = ByteBuffer.wrap(recvByte, 0, 72).order(ByteOrder.LITTLE_ENDIAN);
            int statisticsType = recvBuf.getInt();

            if (statisticsType == FLAG_STATISTICS) {
                int type = recvBuf.getInt();

                if (type == 3) {
                    long trackingIndex = recvBuf.getLong(56);
                    long timestamp = recvBuf.getLong(16);
                    StreamStatistics.this.received(trackingIndex, timestamp);
                } else if (type == 1) {
                    long curTime = System.nanoTime() / 1000;
                    long clientTime = StatisticsData.getClientTime(recvBuf);
                    long serverTime = StatisticsData.getServerTime(recvBuf);
                    // Half the round trip plus server time minus now; for example, sent at 1000,
                    // now 1200 and server time 5100 give 100 + 5100 - 1200 = 4000.
                    timeDiff = (curTime - clientTime) / 2 + serverTime - curTime;

                    StatisticsData.updateClientInfo(recvBuf, serverTime);
                    // array returns the whole received array, so the complete message is sent back
                    // with the updated fields.
                    statisticsClient.addFrame(recvBuf.array());
                }
            }
            return 0;
        }
    }

}
