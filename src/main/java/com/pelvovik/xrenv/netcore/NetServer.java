/*
 * Listens on a TCP port for one client at a time and exchanges packets framed as a 4-byte
 * big-endian length followed by the payload. start runs the send runnable on a new thread, which
 * opens the listening socket and then repeats accept, send and close until stop; each accepted
 * client gets a fresh receive thread. The two threads share the socket, the streams, the connected
 * and working flags and a lock. The receiver clears connected on any read failure or bad length,
 * which ends the send loop and leads back to accept.
 */
package com.pelvovik.xrenv.netcore;

import com.pelvovik.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通过ServerSocket监听
 * 一个Sever只能连一个Client
 */
public class NetServer {
    private String TAG = "NetServer";
    /**
     * Set by onConnect once both streams exist and cleared when the receive thread exits; the send
     * and receive loops run only while it is true.
     */
    private boolean mConnected = false;
    /**
     * Set by the send thread after the listening socket opens and cleared by stop; it ends the
     * accept loop.
     */
    private boolean mWorking = false;
    private final Object mCond = new Object();

    private int mPort = 8002;
    /**
     * 8 * 1024 * 1024 = 8388608 bytes, the largest length accepted from a header; NetClient uses
     * it too.
     */
    static final int MAX_PACKET_SIZE = 8 * 1024 * 1024;
    private NetSend mNetSend = null;
    private NetRecv mNetRecv = null;

    private ServerSocket mServer = null;
    private Socket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    public NetServer() {
        mNetSend = new NetSend();
        mNetRecv = new NetRecv();
    }

    public void setNetRecvCallBack(INetRecvCallBack callBack) {
        if (mNetRecv == null) return;

        mNetRecv.setCallBack(callBack);
    }

    /**
     * True only between a completed accept and the end of that client's receive loop.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns 0 even with no client connected, but onConnect clears the queue, so frames added
     * while waiting for a client are dropped at the next accept.
     */
    public int addFrame(byte[] data) {
        if (mNetSend == null) return -1;

        return mNetSend.addFrame(data);
    }

    public void clearFrame() {
        if (mNetSend == null) return;

        mNetSend.clear();
    }

    /**
     * Returns before the port is opened; if the ServerSocket cannot be created, the send thread
     * logs the error and ends, and nothing listens.
     */
    public int start(int port) {
        mPort = port;
        //启动发送线服务
        new Thread(mNetSend).start();
        return 0;
    }

    /**
     * Clears the working flag, wakes a waiting sender and closes the listening socket so that a
     * blocked accept throws. onConnect then returns -1, and the outer loop ends.
     */
    public int stop() {
        mWorking = false;
        synchronized (mCond) {
            mCond.notify();
        }
        //关闭监听，结束阻塞的accept并释放端口
        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /*
     * 通过socket接收数据，如果收不到数据会阻塞
     * */
    private class NetRecv implements Runnable {
        private INetRecvCallBack mCallBack = null;

        @Override
        public void run() {
            //循环接收
            LogUtil.d(TAG, "NetRecv: run");
            // Serves only the current client, with both flags checked again before each packet.
            while (mConnected && mWorking) {
                byte[] tmpBuff = null;
                //获取头部信息
                tmpBuff = new byte[4];//头部信息
                if (Recv(tmpBuff, tmpBuff.length) < 0) break;//直接退出会自动断开连接
                //获取信息包长度
                int nSize = ByteBuffer.wrap(tmpBuff).getInt();
                // ByteBuffer's default order is big-endian, so header 00 00 00 10 gives 16; a
                // length of zero or less, or one above MAX_PACKET_SIZE, ends this client's
                // connection.
                if (nSize <= 0 || nSize > MAX_PACKET_SIZE) {
                    break;
                }
                tmpBuff = new byte[nSize];
                if (Recv(tmpBuff, tmpBuff.length) < 0) {
                    break;
                }
                LogUtil.d(TAG, "NetRecv: data " + Arrays.toString(tmpBuff));
                //回调处理
                if (mCallBack == null) {
                    LogUtil.d(TAG, "NetRecv: callBack == null");
                } else {
                    // Called on the receive thread, so the next packet waits until it returns; its
                    // return value is ignored.
                    mCallBack.onRecv(tmpBuff);
                }
            }

            //退出时释放资源
            LogUtil.d(TAG, "NetRecv: Exit");
            // Clearing connected ends the send loop within its one-second wait, after which onExit
            // closes the socket and the sender goes back to accept.
            mConnected = false;
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 阻塞型接收数据，直到数据接收完毕才返回成功。
         *
         * @param buff     接收数据缓存地址
         * @param nReadLen 待接收数据长度
         * @return 0成功，-1失败
         */
        private int Recv(byte[] buff, int nReadLen) {
            // Reads until nReadLen bytes have arrived, moving the offset forward by each partial
            // read; any exception returns -1.
            int nTotal = 0, nRead = 0;

            while (nReadLen > 0) {
                try {
                    nRead = mInputStream.read(buff, nTotal, nReadLen);
                    nTotal += nRead;
                    nReadLen -= nRead;//剩下的长度
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            return 0;
        }

        public void setCallBack(INetRecvCallBack callBack) {
            mCallBack = callBack;
        }
    }

    /*
     * TCP服务器发送线程，负责接受连接、启动接收线程并发送队列中的数据
     * */
    private class NetSend implements Runnable {
        /**
         * Cleared at each new connection and at the end of each send loop, so frames never carry
         * over from one client to the next.
         */
        private Queue<byte[]> mQueueFrames = new LinkedBlockingQueue<>();

        /**
         * Resets the shared connection state before blocking in accept. Returns -1 if accept
         * fails, as after stop closes the listening socket, and starts the receive thread only on
         * success.
         */
        private int onConnect() {

            try {
                mConnected = false;
                mSocket = null;
                mInputStream = null;
                mOutputStream = null;
                mQueueFrames.clear();
                LogUtil.d(TAG, "NetSend: Accept");
                mSocket = mServer.accept();
                mSocket.setTcpNoDelay(true);
                LogUtil.d(TAG, "NetSend: Get Output");
                mOutputStream = mSocket.getOutputStream();
                LogUtil.d(TAG, "NetSend: Get Input");
                mInputStream = mSocket.getInputStream();
                LogUtil.d(TAG, "NetSend: Get over");
                mConnected = true;//连接成功
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "NetSend: Connect except");
                return -1;
            }

            //达到条件后启动接收子线程
            new Thread(mNetRecv).start();
            //交给主线程继续发数据
            return 0;
        }

        private int onSend() {

            // An empty queue waits at most one second, so a change to either flag is noticed
            // without new frames.
            while (mConnected && mWorking) {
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
                    //发送信息包大小
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    // Header and payload are separate writes, so a 3-byte payload sends 00 00 00
                    // 03 and then the 3 bytes.
                    buffer.putInt(dat.length);
                    mOutputStream.write(buffer.array());
                    //发送信息包
                    mOutputStream.write(dat);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "NetSend: Send except");
                    // A write failure ends this client's send loop, and onExit then closes the
                    // socket.
                    break;
                }
            }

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

            // Closing the socket also makes a blocked read in the receive thread fail, which ends
            // that thread.
            if (mSocket != null && mSocket.isConnected()) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "NetSend: Start");
                // Opened once for each start and closed by stop.
                mServer = new ServerSocket(mPort);
                LogUtil.d(TAG, "NetSend: ServerSocket Port:" + mPort);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "NetSend: Exit");
                return;
            }
            mWorking = true;
            // One client per pass: accept, send until disconnected or stopped, then close.
            while (mWorking) {
                onConnect();
                onSend();
                onExit();
            }
            mWorking = false;
        }

        /**
         * Never refuses a frame, and the notify ends the wait in onSend early.
         */
        public int addFrame(byte[] video) {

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

    public interface INetItem {

        int get(byte[] buff);

        byte[] array();
    }

}
