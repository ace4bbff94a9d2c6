package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud render server (another program) that XRConnectUtil.startCloudRender
 * connects to. "run standin.CloudStream make FILE FRAMES WIDTH HEIGHT" encodes FRAMES pictures of a
 * moving bar into an H.264 Annex-B file (jcodec). "run standin.CloudStream FILE PORT" serves it on
 * 127.0.0.1:PORT to one client, 30 frames a second, each NAL unit as the client reads it (LE length
 * counting 24 trailing bytes, the unit with its start code, then LE encode time us, tracking index,
 * send time us), sends 20 ms of 48 kHz stereo tone per frame to UDP 127.0.0.1:9005, and prints the
 * client's statistics reports from 127.0.0.1:9008 (the ports DecoderUtils names).
 */
public class CloudStream {
    static final int AUDIO_PORT = 9005;
    static final int STATISTICS_PORT = 9008;
    /** Statistics reports received, for tests. */
    public static volatile int reports;

    public static void main(String[] args) throws IOException {
        if (args[0].equals("make")) {
            make(new File(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        } else {
            serve(new File(args[0]), Integer.parseInt(args[1]));
        }
    }

    static void make(File file, int frames, int width, int height) throws IOException {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        ByteBuffer out = ByteBuffer.allocate(width * height * 3);
        try (OutputStream os = Files.newOutputStream(file.toPath())) {
            for (int f = 0; f < frames; f++) {
                byte[] luma = picture.getPlaneData(0);
                for (int i = 0; i < luma.length; i++) {
                    int x = i % width;
                    luma[i] = (byte) (Math.abs(x - f * width / frames) < width / 8 ? 100 : -100);
                }
                out.clear();
                ByteBuffer data = encoder.encodeFrame(picture, out).getData();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                os.write(bytes);
            }
        }
        System.out.println("cloudstream: made " + file + ", " + frames + " frames " + width + "x" + height
                + ", " + file.length() + " bytes");
    }

    /** The NAL units of an Annex-B stream, each with a 4-byte start code in front. */
    static List<byte[]> units(byte[] stream) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                starts.add(i + 3);
                i += 2;
            }
        }
        List<byte[]> units = new ArrayList<>();
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k);
            int to = k + 1 < starts.size() ? starts.get(k + 1) - 3 : stream.length;
            while (to > from && stream[to - 1] == 0) {
                to--; // the next start code's leading zero
            }
            byte[] unit = new byte[4 + to - from];
            unit[3] = 1;
            System.arraycopy(stream, from, unit, 4, to - from);
            units.add(unit);
        }
        return units;
    }

    static void serve(File file, int port) throws IOException {
        List<byte[]> units = units(Files.readAllBytes(file.toPath()));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket server = new ServerSocket(port, 1, loopback);
        ServerSocket statistics = new ServerSocket(STATISTICS_PORT, 1, loopback);
        reports = 0;
        System.out.println("cloudstream: serving " + units.size() + " NAL units of " + file + " on "
                + loopback.getHostAddress() + ":" + port);
        Thread stats = new Thread(() -> readStatistics(statistics), "cloudstream-stats");
        stats.setDaemon(true);
        stats.start();
        Thread stream = new Thread(() -> stream(server, units), "cloudstream");
        stream.setDaemon(true);
        stream.start();
    }

    private static void stream(ServerSocket server, List<byte[]> units) {
        try (ServerSocket s = server; Socket client = s.accept(); DatagramSocket audio = new DatagramSocket()) {
            OutputStream os = client.getOutputStream();
            long index = 0;
            double phase = 0;
            for (byte[] unit : units) {
                ByteBuffer packet = ByteBuffer.allocate(4 + unit.length + 24).order(ByteOrder.LITTLE_ENDIAN);
                long now = System.nanoTime() / 1000;
                packet.putInt(unit.length + 24).put(unit).putLong(now).putLong(++index).putLong(now);
                os.write(packet.array());
                os.flush();
                int type = unit[4] & 0x1F;
                if (type == 1 || type == 5) { // a picture's slice ends the frame
                    ByteBuffer pcm = ByteBuffer.allocate(960 * 4).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < 960; i++, phase += 2 * Math.PI * 440 / 48000) {
                        short v = (short) (Math.sin(phase) * 8000);
                        pcm.putShort(v).putShort(v);
                    }
                    audio.send(new DatagramPacket(pcm.array(), pcm.capacity(), InetAddress.getLoopbackAddress(), AUDIO_PORT));
                    Thread.sleep(33);
                }
            }
            System.out.println("cloudstream: sent " + index + " NAL units, closing");
        } catch (IOException | InterruptedException e) {
            System.out.println("cloudstream: stream stopped: " + e);
        }
    }

    /** Each report: LE length, then 72 bytes (769, type, ..., total, half round trip, network, decode latency us, frame). */
    private static void readStatistics(ServerSocket statistics) {
        try (ServerSocket s = statistics; Socket client = s.accept()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] size = new byte[4];
            while (true) {
                in.readFully(size);
                byte[] report = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(report);
                ByteBuffer r = ByteBuffer.wrap(report).order(ByteOrder.LITTLE_ENDIAN);
                reports++;
                System.out.println("cloudstream: statistics " + r.getInt(0) + " frame " + r.getLong(56)
                        + ": total " + r.getLong(24) + " us, network " + r.getLong(40) + " us, decode "
                        + r.getLong(48) + " us");
            }
        } catch (IOException e) {
            System.out.println("cloudstream: statistics closed (" + reports + " reports): " + e);
        }
    }
}
