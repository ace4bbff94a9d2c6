/*
 * Sends one announcement on loopback only. Version 1.0, id 1 and zero mids and ids are fixed in
 * the code rather than taken from any device. The tcp mode answers a single connection and then
 * closes its server socket.
 */
package standin;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a device on the LAN that announces its net service, in the packet IPNetServiceDetector
 * parses (big-endian: "XROS", major, minor, u16 header length 16, u16 data length, u16 mids, u32 ids,
 * then i32 id, port, protocol, length + name, length + desc). On this machine only:
 * "run standin.LanPeer udp NAME DESC PORT PROTOCOL" sends one announcement to 127.0.0.1:16887;
 * "run standin.LanPeer tcp NAME DESC PORT PROTOCOL" is the local service on 127.0.0.1:8082 that
 * answers the first connection with its announcement.
 */
public class LanPeer {
    static final int UDP_PORT = 16887;
    static final int TCP_PORT = 8082;

    public static void main(String[] args) throws Exception {
        byte[] packet = announcement(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (args[0].equals("udp")) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(packet, packet.length, loopback, UDP_PORT));
            }
            System.out.println("peer: announced " + args[1] + " on udp " + UDP_PORT);
            return;
        }
        ServerSocket server = new ServerSocket(TCP_PORT, 1, loopback);
        Thread t = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept(); OutputStream out = client.getOutputStream()) {
                out.write(packet);
                System.out.println("peer: announced " + args[1] + " on tcp " + TCP_PORT);
            } catch (Exception e) {
                System.out.println("peer: " + e);
            }
        }, "lan-peer");
        t.setDaemon(true);
        t.start();
    }

    static byte[] announcement(String name, String desc, int port, int protocol) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] d = desc.getBytes(StandardCharsets.UTF_8);
        int dataLen = 4 * 5 + n.length + d.length;
        ByteBuffer bb = ByteBuffer.allocate(16 + dataLen);
        bb.put("XROS".getBytes(StandardCharsets.UTF_8)).put((byte) 1).put((byte) 0)
                .putShort((short) 16).putShort((short) dataLen).putShort((short) 0).putInt(0);
        bb.putInt(1).putInt(port).putInt(protocol).putInt(n.length).put(n).putInt(d.length).put(d);
        return bb.array();
    }
}
