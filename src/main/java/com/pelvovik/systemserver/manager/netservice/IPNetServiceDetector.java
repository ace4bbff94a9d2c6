/*
 * Discovers net services by listening for UDP datagrams on port 16887 and by polling a TCP service
 * on 127.0.0.1. Both sources are parsed with the same big-endian binary format, which starts with
 * the "XROS" marker. startScan launches both loops on a cached thread pool and holds a WiFi
 * multicast lock; stopScan only clears the mScanning flag, which the loops check between reads.
 * Newly seen services are kept in mNetServiceList and reported to a native function whose pointer
 * setScanEventCallback stores, and events relayed from IPNetServiceManager go to the same
 * function. connect and disConnect pack their arguments into a NetServiceInfo and hand it to
 * IPNetServiceManager.
 */
package com.pelvovik.systemserver.manager.netservice;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelvovik.netservice.NetServiceInfo;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.ThreadUtil;
import com.pelvovik.utils.Utils;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPNetServiceDetector {
    private static final String TAG = "IPNetServiceDetector";

    private static final int UDP_BROAD_PORT = 16887;

    private static final String UDP_GROUP_BROAD_IP = "224.224.224.223";
    private static final int NET_SERVICE_PROTOCOL_TYPE_CLOUD_RENDER = 0;
    private static final int NET_SERVICE_PROTOCOL_TYPE_LIVE_BROADCAST = 1;
    private static final int NET_SERVICE_PROTOCOL_TYPE_DEVICE_CAST = 2;
    private static final int NET_SERVICE_PROTOCOL_TYPE_DEVICE_STREAM = 3; //外设 串流
    private static final int NET_SERVICE_PROTOCOL_TYPE_MIRACAST = 4;
    private static final int NET_SERVICE_PROTOCOL_TYPE_STEAM_STREAM = 5; //同主机串流

    private static final int SCAN_EVENT_FOUND = 0;
    private static final int SCAN_EVENT_LOST = 1;
    private static final int SCAN_EVENT_CONNECTED = 2;
    private static final int SCAN_EVENT_DISCONNECTED = 3;
    private static final int SCAN_EVENT_STARTED = 4;
    private static final int SCAN_EVENT_FINISHED = 5;
    private static final int SCAN_EVENT_PAIRING_CONFIRM = 6;
    private static final int SCAN_EVENT_PAIRING_SET_PIN = 7;
    private static final int SCAN_EVENT_PAIRING_DISPLAY = 8;
    private static final int UDP_LOCAL_SOCKET_PORT = 8082;

    /**
     * Services already reported in the current scan; cleared only when a new scan starts. contains
     * relies on NetServiceInfo equality, and ip is set before the check.
     */
    private final List<NetServiceInfo> mNetServiceList = new CopyOnWriteArrayList<>();
    /**
     * Acquired in startScan and released when the UDP loop ends; Android's MulticastLock is
     * reference-counted by default, so acquires and releases must pair up, including those made
     * through wifiLockAcquire and wifiLockRelease.
     */
    private final WifiManager.MulticastLock mLock;
    private boolean mScanning = false;
    /**
     * Protocols the UDP loop accepts; startScan adds to this set and nothing here removes from it,
     * so a protocol stays accepted across later scans.
     */
    private final Set<Integer> mProtocolTypeList = new HashSet<>();


    /**
     * Native callback pointer; while it is 0, no scan or relayed event is delivered.
     */
    private long mCallbackPtr = 0;

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] buffer = new byte[1024];
                // Created unbound so that SO_REUSEADDR can be set before bind, letting other
                // sockets share the port.
                DatagramSocket udpSocket = new DatagramSocket(null);
                udpSocket.setReuseAddress(true);
                // Binds the wildcard address, so datagrams sent to this port on any local
                // interface are received.
                SocketAddress bindPoint = new InetSocketAddress(InetAddress.getByName("0.0.0.0"), UDP_BROAD_PORT);

                udpSocket.bind(bindPoint);
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

                while (mScanning) {
                    // Blocks until a datagram arrives, so a stopScan call takes effect only after
                    // the next packet.
                    udpSocket.receive(receivePacket);
                    String ip = receivePacket.getAddress().getHostAddress();
                    try {
                        // Only the received length is parsed; the buffer holds 1024 bytes, and
                        // DatagramSocket drops any excess of a longer datagram.
                        NetServiceInfo netService = parseBuffer(buffer, receivePacket.getLength());
                        if (netService != null) {
                            netService.ip = ip;
                            // A service is reported once per scan, and only if its protocol was
                            // requested through startScan.
                            if (mProtocolTypeList.contains(netService.protocol)) {
                                if (!mNetServiceList.contains(netService)) {
                                    LogUtil.d(TAG, "scan find net service:" + netService);
                                    handleScanEvent(netService, SCAN_EVENT_FOUND);
                                    mNetServiceList.add(netService);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A malformed packet, such as one too short for the header, is logged and
                        // skipped without ending the loop.
                        LogUtil.d(TAG, "ip :" + ip + " data error");
                        e.printStackTrace();
                    }

                }

                // Reached only after the loop sees mScanning false; it releases the lock taken in
                // startScan.
                mLock.release();
                udpSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Runnable mLocalSocketScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the local service about once a second until one non-empty read succeeds or
            // scanning stops.
            while (true) {
                if (!mScanning) {
                    break;
                }
                try {
                    // A refused connection throws into the outer catch, which waits one second and
                    // retries.
                    Socket socket = new Socket("127.0.0.1", UDP_LOCAL_SOCKET_PORT);
                    InputStream inputStream = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    // A single read of up to 1024 bytes, so the whole message must arrive in that
                    // one read to be parsed.
                    int bytesRead = inputStream.read(buffer);
                    LogUtil.d(TAG, "local socket read buffer size :" + bytesRead);
                    if (bytesRead <= 0) {
                        socket.close();
                        Thread.sleep(1000);
                        continue;
                    }
                    try {
                        NetServiceInfo netService = parseBuffer(buffer, bytesRead);
                        // Unlike the UDP path, no protocol filter is applied here, and the address
                        // is always loopback.
                        if (netService != null) {
                            netService.ip = "127.0.0.1";
                            LogUtil.d(TAG, "scan find net service:" + netService.toString());
                            if (!mNetServiceList.contains(netService)) {
                                handleScanEvent(netService, SCAN_EVENT_FOUND);
                                mNetServiceList.add(netService);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(TAG, "mLocalSocketScanRunnable : data error");
                        e.printStackTrace();
                    }

                    socket.close();
                } catch (Exception e) {
                    // local service not reachable yet, retry later
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) {

                    }
                    continue;
                }
                // one successful read from the local service ends the loop
                break;
            }
        }
    };

    /**
     * Gets events that IPNetServiceManager relays from registered services and passes them to the
     * native callback, whether or not a scan is running.
     */
    private IPNetServiceManager.INetServiceManagerCallback mCallback = new IPNetServiceManager.INetServiceManagerCallback() {
        @Override
        public void onEvent(int error, int eventType, NetServiceInfo netServiceInfo, String pin) {
            handleNetServiceEvent(error, eventType, netServiceInfo, pin);
        }
    };

    private IPNetServiceDetector() {
        // WiFi can filter out multicast packets unless a multicast lock is held, so one is created
        // here for the scan to use.
        mLock = ((WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE)).
                createMulticastLock("udp broadcast");
        // Registered once, in the constructor, so relayed events reach this detector for its whole
        // lifetime.
        IPNetServiceManager.getInstance().registerNetServiceManagerCallback(mCallback);
    }

    private static class Holder {
        private static IPNetServiceDetector sInstance = new IPNetServiceDetector();
    }

    public static IPNetServiceDetector getInstance() {
        return Holder.sInstance;
    }

    public int startScan(int protocolType) {
        LogUtil.d(TAG, "startScan protocolType: " + protocolType);
        // Every call widens the filter, even during a running scan; only the first call of a scan
        // clears the list and starts the threads.
        mProtocolTypeList.add(protocolType);
        if (!mScanning) {
            mScanning = true;
            // Clearing here lets services seen in an earlier scan be reported again.
            mNetServiceList.clear();
            mLock.acquire();
            ThreadUtil.getCachedPool().execute(mScanRunnable);
            ThreadUtil.getCachedPool().execute(mLocalSocketScanRunnable);
        }
        return 0;
    }

    public int stopScan() {
        LogUtil.d(TAG, "stopScan ...");
        // Releases no lock and closes no socket; the UDP loop does that when it next sees the
        // flag.
        mScanning = false;
        return 0;
    }

    public int connect(String name, String desc, String ip, int port,
                       int protocolType, int screen_width, int screen_height,
                       int tcp_port) {
        LogUtil.d(TAG, "connect...");
        NetServiceInfo netServiceInfo = new NetServiceInfo();
        netServiceInfo.name = name;
        netServiceInfo.desc = desc;
        netServiceInfo.ip = ip;
        netServiceInfo.port = port;
        netServiceInfo.protocol = protocolType;
        netServiceInfo.screen_width = screen_width;
        netServiceInfo.screen_height = screen_height;
        netServiceInfo.tcp_port = tcp_port;
        // The manager's return value is not passed on; this method always returns 0.
        IPNetServiceManager.getInstance().connect(netServiceInfo);
        return 0;
    }

    public int disConnect(String name, String desc, String ip, int port,
                          int protocolType, int screen_width, int screen_height,
                          int tcp_port) {
        LogUtil.d(TAG, "disConnect...");
        NetServiceInfo netServiceInfo = new NetServiceInfo();
        netServiceInfo.name = name;
        netServiceInfo.desc = desc;
        netServiceInfo.ip = ip;
        netServiceInfo.port = port;
        netServiceInfo.protocol = protocolType;
        netServiceInfo.screen_width = screen_width;
        netServiceInfo.screen_height = screen_height;
        netServiceInfo.tcp_port = tcp_port;
        IPNetServiceManager.getInstance().disconnect(netServiceInfo);
        return 0;
    }

    /**
     * Passing 0 stops all native notifications.
     */
    public int setScanEventCallback(long ptr) {
        mCallbackPtr = ptr;
        return 0;
    }

    public void wifiLockAcquire() {
        mLock.acquire();
    }

    public void wifiLockRelease() {
        mLock.release();
    }


    private void handleNetServiceEvent(int error, int eventType, NetServiceInfo netServiceInfo, String pin) {
        // Fields are unpacked so the native side gets primitives and strings instead of a Java
        // object.
        if (mCallbackPtr != 0) {
            LogUtil.d(TAG, "handleNetServiceEvent");
            NativeUtil.nativeHandleNetServiceEventCallback(mCallbackPtr, error, eventType,
                    netServiceInfo.name, netServiceInfo.desc, netServiceInfo.ip,
                    netServiceInfo.port, netServiceInfo.protocol, netServiceInfo.screen_width,
                    netServiceInfo.screen_height, netServiceInfo.tcp_port, pin);
        }
    }

    private void handleScanEvent(NetServiceInfo netServiceInfo, int eventType) {
        // Scan events also need an active scan; relayed manager events go straight to
        // handleNetServiceEvent and skip this check.
        if (mScanning && mCallbackPtr != 0) {
            LogUtil.d(TAG, "handleScanEvent ");
            handleNetServiceEvent(0, eventType, netServiceInfo, "");
        }
    }

    private NetServiceInfo parseBuffer(byte[] buffer, int length) {
        // The wrap sets the limit to length, so reads past the received bytes throw
        // BufferUnderflowException instead of reading leftovers from an earlier packet.
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.BIG_ENDIAN);

        //read magic
        byte[] magic = new byte[4];
        bb.get(magic, 0, magic.length);
        String magicStr = new String(magic, StandardCharsets.UTF_8);

        // Packets without the four-byte marker return null, and both scan loops ignore them.
        if (!magicStr.equals("XROS")) {
            //不解析
            return null;
        }

        //read versions
        byte major = bb.get();
        byte minor = bb.get();

        //read buff length
        short buff_len = bb.getShort();

        short data_len = bb.getShort();
        short mids = bb.getShort();
        int ids = bb.getInt();

        // buff_len includes the 16 header bytes read so far (4 marker, 2 version, three 2-byte
        // shorts, one 4-byte int), and the rest of it is skipped. E.g. 16 skips nothing, 24 skips
        // 8, and 10 gives -6, which readBytes rejects.
        byte[] buff = readBytes(bb, buff_len - 16);

        //read id
        int id = bb.getInt();

        //read port
        int port = bb.getInt();

        //read protocol
        int protocol = bb.getInt();

        //read name len and name
        int name_buf_len = bb.getInt();
        // Name and desc are each a 4-byte length followed by that many UTF-8 bytes, and readBytes
        // checks each length against the bytes left.
        byte[] name = readBytes(bb, name_buf_len);

        //read desc len and desc
        int desc_buf_len = bb.getInt();
        byte[] desc = readBytes(bb, desc_buf_len);

        // Only name, desc, port and protocol are filled; the callers set ip from where the data
        // came.
        NetServiceInfo netServiceInfo = new NetServiceInfo();
        netServiceInfo.name = new String(name, StandardCharsets.UTF_8);
        netServiceInfo.desc = new String(desc, StandardCharsets.UTF_8);
        netServiceInfo.port = port;
        netServiceInfo.protocol = protocol;

        return netServiceInfo;
    }

    private static byte[] readBytes(ByteBuffer bb, int len) {
        // Checking before allocating stops a corrupt length, e.g. 0x7FFFFFFF in a 60-byte packet,
        // from creating a huge array; the scan loops catch the exception.
        if (len < 0 || len > bb.remaining()) {
            throw new IllegalArgumentException("invalid field length: " + len);
        }
        byte[] out = new byte[len];
        bb.get(out, 0, len);
        return out;
    }

}
