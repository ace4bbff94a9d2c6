/*
 * Builds and reads the 72-byte little-endian statistics messages exchanged with the statistics
 * server.
 */
package com.pelvovik.xrenv.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatisticsData {
    private static final String TAG = "StatisticsData";

    /**
     * 客户端发送的数据
     */
    public static ByteBuffer getReportInfo(long[] latency, long frameIndex) {
        // Layout: tag at 0, message type at 4, server time at 8, client time at 16, then latency
        // slots 0, 3, 1 and 2 at 24 to 48, the frame index at 56, and zeros from 64.
        ByteBuffer requestBuffer = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        requestBuffer.rewind();
        // Same value StreamStatistics checks as FLAG_STATISTICS when reading replies.
        requestBuffer.putInt(769);
        requestBuffer.putInt(0);
        requestBuffer.position(16);
//            设置当前时间
        requestBuffer.putLong(System.nanoTime() / 1000);
        requestBuffer.putLong(latency[0]);
        requestBuffer.putLong(latency[3]);
        requestBuffer.putLong(latency[1]);
        requestBuffer.putLong(latency[2]);
//            设置帧索引
        requestBuffer.putLong(frameIndex);
        return requestBuffer;
    }

    public static long getTrackingIndex(ByteBuffer recvBuf) {
        return recvBuf.getLong(56);
    }

    public static long getClientTime(ByteBuffer recvBuf) {
        return recvBuf.getLong(16);
    }

    public static long getServerTime(ByteBuffer recvBuf) {
        return recvBuf.getLong(8);
    }

    /**
     * Turns a received message into the reply: it echoes the server time, stamps the current
     * client time, sets the type to 2 and rewinds for sending.
     */
    public static void updateClientInfo(ByteBuffer requestBuf, long serverTime) {
        requestBuf.putLong(8, serverTime);
        requestBuf.putLong(16, System.nanoTime() / 1000);
        requestBuf.putInt(4, 2);
        requestBuf.rewind();
    }

    /**
     * Hex dump with a trailing space after each byte, for example bytes 1 and 255 give "01 FF ".
     */
    public static String getDataStr(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        return stringBuilder.toString();
    }

}
