/*
 * Connects to a TCP server and exchanges packets, each a 4-byte little-endian signed length
 * followed by that many payload bytes. connect only stores the address and starts the receive
 * runnable, which opens the socket and, once connected, starts the send runnable on its own
 * thread. Both threads share the socket streams and the atomic connected flag, and clearing that
 * flag through stop, a read failure or a bad length ends both loops. Callers queue payloads with
 * addFrame, which wakes the sender through the shared lock, and each received payload goes to the
 * registered callback on the receive thread.
 */
package com.pelvovik.xrenv.netcore;

import com.pelvovik.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * TCP客户端，主动连接服务器，接收线程负责连接和接收数据，发送线程负责发送队列中的数据
 *
 * 信息包格式：
 * 信息包大小（小端4字节有符号整数）| 信息包内容
 */
public class NetClient {
    private String TAG = this.getClass().getSimpleName();

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private Socket mSocket = null;

    private String mStrAddress = null;
    /**
     * Default port, replaced by the value passed to connect before the receive thread reads it.
     */
    private int mPort = 8002;
    /**
     * Set only after the socket and both streams exist; it gates addFrame and the loops of both
     * threads.
     */
    private AtomicBoolean mConnected = new AtomicBoolean(false);
    /**
     * Lock that pairs the notify in addFrame with the sender's timed wait on an empty queue.
     */
    private final Object mCond = new Object();

    private NetRecv mNetRecv = new NetRecv();
    private NetSend mNetSend = new NetSend();

    public int addFrame(byte[] data) {
        if (mNetSend == null) return -1;

        return mNetSend.addFrame(data);
    }

    /**
     * May be called before or after connect, because the receive thread reads the callback afresh
     * for every packet.
     */
    public int setCallBack(INetRecvCallBack callBack) {
        if (mNetRecv == null) return -1;
        mNetRecv.setCallBack(callBack);
        return 0;
    }

    /**
     * Returns 0 at once, since the connection attempt runs on the new receive thread; a failed
     * attempt shows only as addFrame returning -1.
     */
    public int connect(String strAddress, int port) {
        mStrAddress = strAddress;
        mPort = port;

        //启动接收线程
        new Thread(mNetRecv).start();
        return 0;
    }

    /**
     * Only clears the flag, and each thread sees it at the top of its loop, the sender within its
     * one-second wait.
     */
    public int stop() {
        mConnected.set(false);
        return 0;
    }

    /*
     * 通过socket接收数据，如果收不到数据会阻塞
     * */
    private class NetRecv implements Runnable {
        private INetRecvCallBack mCallBack = null;

        public void setCallBack(INetRecvCallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void run() {
            //先连接服务器
            try {
                // bind(null) takes an ephemeral local port and address, and connect gives up after
                // 2000 ms; on any failure the flag stays false, so the receive loop is skipped and
                // the cleanup below runs.
                mSocket = new Socket();
                mSocket.setTcpNoDelay(true);//关闭Nagle算法
                mSocket.bind(null);
                LogUtil.d(TAG, "NetClient bind ");
                mSocket.connect(new InetSocketAddress(mStrAddress, mPort), 2000);
                LogUtil.d(TAG, "NetClient connect:" + mStrAddress + ":" + mPort);
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();//获取流
                LogUtil.d(TAG, "NetClient success");
                // The flag must be set before the send thread starts, because that thread's run
                // loop exits at once while the flag is false.
                mConnected.set(true);//连接成功
                //启动发送线服务
                new Thread(mNetSend).start();
            } catch (java.io.IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "NetClient IOException");
            }

            //循环接收
            LogUtil.d(TAG, "NetRecv run:");
            while (mConnected.get()) {
                byte[] tmpBuff = null;

                //获取头部信息
                LogUtil.d(TAG, "NetRecv read:");
                tmpBuff = new byte[4];//头部信息
                if (Recv(tmpBuff, tmpBuff.length) < 0) {
                    LogUtil.e(TAG, "NetRecv read data size: < 0");
                    break;//直接退出会自动断开连接
                }

                //获取信息包长度
                int nSize = ByteBuffer.wrap(tmpBuff).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // Example: header bytes 10 00 00 00 read little-endian give 16, so the next Recv
                // waits for exactly 16 payload bytes.
                LogUtil.d(TAG, "NetRecv read data size:" + nSize);
                // A length of zero or less, or one above 8388608, ends the connection instead of
                // allocating the buffer.
                if (nSize <= 0 || nSize > NetServer.MAX_PACKET_SIZE) {
                    LogUtil.e(TAG, "NetRecv read data size:" + nSize);
                    break;
                }
                tmpBuff = new byte[nSize];
                if (Recv(tmpBuff, tmpBuff.length) < 0) {
                    break;
                }

                //回调处理
                if (mCallBack == null) {
                    LogUtil.d(TAG, "NetRecv CallBack == null");
                } else {
                    // Runs on the receive thread, so the next packet is not read until the
                    // callback returns; its return value is ignored.
                    mCallBack.onRecv(tmpBuff);
                }
            }

            //退出时释放资源
            LogUtil.d(TAG, "NetRecv: socket Exit");
            // Clearing the flag here also stops the send thread, whose onExit closes the output
            // stream; this thread closes only the input stream and the socket.
            mConnected.set(false);
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mInputStream = null;
            if (mSocket != null && mSocket.isConnected()) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mSocket = null;
        }

        /**
         * 阻塞型接收数据，直到数据接收完毕才返回成功。
         *
         * @param buff     接收数据缓存地址
         * @param nReadLen 待接收数据长度
         * @return 0成功，-1失败
         */
        private int Recv(byte[] buff, int nReadLen) {
            // Loops because one read may return fewer bytes than asked, and each read fills buff
            // from offset nTotal. Example for 4 bytes: reads of 3 and then 1 give nTotal 3 then 4
            // and nReadLen 1 then 0. End of stream (-1) or an IOException returns -1.
            int nTotal = 0, nRead = 0;

            while (nReadLen > 0) {
                try {
                    nRead = mInputStream.read(buff, nTotal, nReadLen);
                    if (nRead < 0) {
                        return -1;//连接已关闭
                    }
                    nTotal += nRead;
                    nReadLen -= nRead;//剩下的长度
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            return 0;
        }
    }

    /*
     * TCP客户端发送线程
     * */
    private class NetSend implements Runnable {
        // 待发送帧队列
        private final Queue<byte[]> mQueueFrames = new LinkedBlockingQueue<>();

        //发送数据阻塞
        private int onSend() {
            // An empty queue waits at most one second, so a cleared flag is noticed even when no
            // new frame arrives; the notify in addFrame ends the wait early.
            while (mConnected.get()) {
                if (mQueueFrames.isEmpty()) {
                    try {
                        synchronized (mCond) {
                            mCond.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        continue;
                    }
                    continue;
                }

                byte[] dat = mQueueFrames.poll();
                if (dat == null) continue;
                //发送数据
                try {
                    // Header and payload go out in one write, so a 3-byte payload becomes 7 bytes:
                    // 03 00 00 00, then the payload.
                    ByteBuffer buffer = ByteBuffer.allocate(4 + dat.length);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.putInt(dat.length);
                    buffer.put(dat);
                    mOutputStream.write(buffer.array());
                    mOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "NetSend: Send except");
                    // A write failure ends only this send loop and leaves the flag unchanged.
                    break;
                }
            }
            // Frames still queued when the loop ends are dropped.
            mQueueFrames.clear();
            LogUtil.d(TAG, "NetSend: socket Exit");
            return 0;
        }

        private void onExit() {

            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // Each pass sends until onSend returns, and onExit then closes the output stream.
            while (mConnected.get()) {
                onSend();
                onExit();
            }
        }

        public int addFrame(byte[] video) {
            // Returns -1 while not connected, so frames offered before the connection succeeds or
            // after it ends are never queued; the array reference itself is queued.
            if (!mConnected.get()) return -1;
            //得到一帧就压入队列
            mQueueFrames.add(video);
            synchronized (mCond) {
                mCond.notify();
            }
            return 0;
        }

        public void clear() {
            mQueueFrames.clear();
        }
    }
}
