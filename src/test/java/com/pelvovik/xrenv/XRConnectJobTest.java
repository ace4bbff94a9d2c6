/*
 * Runs the example XR app end to end against Host: a replayed script makes an H.264 file, serves
 * it with CloudStream and has the app connect. DeviceDecoder and CloudStream counters show how far
 * decoding and statistics got. The other tests feed XRConnectUtil a core service through a dynamic
 * proxy to check its failure reporting, and check that NetServer gives its port back on stop.
 */
package com.pelvovik.xrenv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.RemoteException;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.xrenv.netcore.NetServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.CloudStream;
import standin.DeviceDecoder;
import standin.Host;
import xrapp.XrAppActivity;

/** Through the start: the example XR app connects, gets a surface and a cloud render stream; shutdown reaches it. */
@RunWith(RobolectricTestRunner.class)
public class XRConnectJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appConnectsDecodesAndHearsShutdown() throws Exception {
        File dir = tmp.getRoot();
        int port;
        // Binding port 0 and closing the socket picks a free port that the script then hands to
        // both CloudStream and the app.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File calls = new File(dir, "calls.txt");
        // The stream file is made before the line that serves it, and the app connects only after
        // the server is listening; onCompositorReady comes first, before the connection.
        Files.write(calls.toPath(), ("run xrapp.XrAppActivity\nonCompositorReady\n"
                + "run standin.CloudStream make " + dir + "/s.h264 10 64 64\n"
                + "run standin.CloudStream " + dir + "/s.h264 " + port + "\n"
                + "run xrapp.XrAppActivity 127.0.0.1 " + port + "\n").getBytes("UTF-8"));
        Host.start();
        Host.replay(calls);
        // the app connects, decodes and reports on its own threads
        Host.pumpUntil(() -> DeviceDecoder.pictures >= 10 && CloudStream.reports >= 10, 10000);
        // the stream's end releases the decoder, and its thread ends
        assertTrue(Host.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("CRDecoderThread")), 3000));
        Host.quit();
        // before the boot completed, then connected
        assertTrue(XrAppActivity.EVENTS.toString(), XrAppActivity.EVENTS.contains("onConnectSuccess"));
        assertTrue(Host.callbacks().contains("native <- nativeSetXRAppInfo(0, 5, \"android://com.pelvovik.demo.xrapp\")"));
        assertTrue(Host.callbacks().stream().anyMatch(l -> l.contains("nativePrepareLibraryLoader") && l.endsWith("libirisutils.so\")")));
        // The second event the app recorded ends with "handle 1".
        assertTrue(XrAppActivity.EVENTS.get(1).endsWith("handle 1"));
        // Exactly 10 matches the 10 frames made above: DeviceDecoder counts only units that decode
        // to a picture, so parameter sets do not add to the count.
        assertEquals(10, DeviceDecoder.pictures);
        assertTrue(CloudStream.reports >= 10);
        assertEquals("onDisconnect", XrAppActivity.EVENTS.get(XrAppActivity.EVENTS.size() - 1));
    }

    /** A core service whose status or library query fails, or that has no libraries: the app is told, not left waiting. */
    @Test
    public void failedServiceQueryReachesTheListener() {
        // Each round makes a different method throw; "nothing" matches no method, so that round
        // fails no call but gets null for getLibsFd, which means no libraries.
        for (String failing : new String[]{"getXRServiceStatus", "getLibsFd", "nothing"}) {
            Binder core = new Binder();
            // attachInterface makes queryLocalInterface return the proxy itself, so the calls skip
            // the Binder transaction.
            core.attachInterface((ICoreService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ICoreService.class},
                    (p, m, a) -> {
                        if (m.getName().equals(failing)) {
                            throw new RemoteException("service died");
                        }
                        // The status is 2 and the version is "1.1.0"; every other method returns
                        // null.
                        return m.getName().equals("getXRServiceStatus") ? (Object) 2
                                : m.getName().equals("getXRServiceVsersion") ? "1.1.0" : null;
                    }), "com.pelvovik.xrenv.ICoreService");
            ServiceManager.getInstance().addService(XRConnectUtil.SERVICE_CORE, core);
            List<String> heard = new ArrayList<>();
            XRConnectUtil.ConnectListener listener = (XRConnectUtil.ConnectListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{XRConnectUtil.ConnectListener.class}, (p, m, a) -> {
                        // Each listener call is recorded as its method name and first argument.
                        heard.add(m.getName() + (a == null ? "" : " " + a[0]));
                        return null;
                    });
            assertEquals(-27, new XRConnectUtil(listener, RuntimeEnvironment.getApplication()).connectXRServiceSync());
            // Every round returns -27 with a single onConnectFail SERVICE_NOT_RUNNING; the assert
            // message is the failing method's name, which shows which round broke.
            assertEquals(failing, List.of("onConnectFail SERVICE_NOT_RUNNING"), heard);
        }
    }

    /** A stopped NetServer frees its port, so a server can start on it again. */
    @Test
    public void netServerStopFreesItsPort() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NetServer server = new NetServer();
        server.start(port);
        // The loop retries until a client connection is accepted, which shows the server is
        // listening.
        assertTrue(Host.pumpUntil(() -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 3000));
        server.stop();
        // Binding the same port succeeds only once the stopped server has closed its socket.
        assertTrue(Host.pumpUntil(() -> {
            try (ServerSocket s = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 3000));
    }
}
