/*
 * Drives IpcProvider from one process that plays both sides. The server's calls carry the binder
 * IpcManager registered, read out of its private field, and the client's calls carry sClientIpc,
 * so the notices for both sides land here. main calls the provider's methods in a fixed order and
 * prints each answer through show. demo.echo must be added before the client looks it up, and the
 * sync handle must be asked for before the service is removed. Native callbacks are read back as
 * text lines from Host, and nativeFd picks the descriptor numbers out of them.
 */
package ipcclient;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.pelvovik.ipc.IIpc;
import com.pelvovik.ipc.IpcManager;
import com.pelvovik.ipc.IpcServerInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.Host;

/**
 * Example of two processes on IpcProvider (the part other apps play), each calling the provider
 * through ContentResolver.call as native code does through JNI: "demo_server", registered for
 * notices by IpcManager.init (the notices and its socket ends go on to native code through the IIpc
 * binder IpcManager registered), and "demo_client" with an IIpc binder of its own. "run
 * ipcclient.IpcClient" adds demo.echo, gets it, lists, queries, syncs controller pointers, asks for
 * a sync handle, removes it, and tries each on a name that isn't registered. Through the socket
 * pairs handed out (the client's end in the answer, the server's end as native code got it) the
 * client sends "ping" and the server answers "pong".
 */
public class IpcClient {
    private static final String SERVER = "demo_server";
    private static final String CLIENT = "demo_client";
    private static Context sContext;

    /**
     * Only prints what arrives, so the client's notices show up as client lines in the output.
     */
    private static final IIpc.Stub sClientIpc = new IIpc.Stub() {
        @Override
        public void onServiceFdCreated(String name, ParcelFileDescriptor fd, int clientPid, int clientUid, String clientNamespaceDesc) {
            System.out.println("ipcclient: client onServiceFdCreated " + name + " " + fd);
        }

        @Override
        public void onServiceSyncHandle(ParcelFileDescriptor fd, int clientPid, int clientTid) {
            System.out.println("ipcclient: client onServiceSyncHandle " + fd);
        }

        @Override
        public void onServiceChanged(String name, String protocol, String desc, int characteristics, boolean added) {
            System.out.println("ipcclient: client onServiceChanged " + name + " " + protocol + " " + desc
                    + " " + characteristics + " added=" + added);
        }
    };

    public static void main(String[] args) throws InterruptedException, IOException {
        sContext = RuntimeEnvironment.getApplication();
        IpcManager.init(sContext, SERVER);
        // The server process's IIpc binder, as its native code reaches IpcManager's through JNI.
        IBinder server = ReflectionHelpers.getStaticField(IpcManager.class, "sIpc");
        // Registers the client binder under the client namespace, so the client gets notices
        // alongside the server binder that init registered.
        call("reg_notify", bundle("binder", sClientIpc, "name", "ipcclient", "namespaceDesc", CLIENT,
                "clientPid", Process.myPid()));

        // The service is registered with the server's binder, namespace and pid. The same bundle
        // is sent twice to show how a duplicate add is answered.
        Bundle echo = bundle("binder", server, "name", "demo.echo", "protocol", "echo", "desc", "echo service",
                "characteristics", 1, "namespaceDesc", SERVER, "servicePid", Process.myPid());
        show("server addService demo.echo", call("addService", echo));
        show("server addService demo.echo again", call("addService", echo));
        // A 300 ms pause before the client's lookup; the same pause follows the removal.
        Thread.sleep(300);
        Bundle first = clientGet("demo.echo");
        show("client getService demo.echo", first);
        // The client's socket end comes in the answer, and the server's end is the descriptor that
        // native code received for demo.echo.
        pingPong(first.getParcelable("serverFd"), nativeFd("nativeIpcFdCreated(\"demo.echo\", "));
        show("client getService demo.echo again", clientGet("demo.echo"));
        show("client getService nosuch", clientGet("nosuch"));
        // The answer holds count and the entries Service0, Service1 and so on, each an
        // IpcServerInfo.
        Bundle list = call("getServiceList", bundle("protocol", ""));
        for (int i = 0; i < list.getInt("count"); i++) {
            IpcServerInfo info = (IpcServerInfo) list.getSerializable("Service" + i);
            System.out.println("ipcclient: getServiceList Service" + i + " = " + info.mServiceName + " "
                    + info.mServiceProtocol + " " + info.mServiceDesc + " " + info.mNamespaceDesc + " pid " + info.mServerPid);
        }
        show("getServiceList protocol other", call("getServiceList", bundle("protocol", "other")));
        System.out.println("ipcclient: query demo.echo = " + call("query", bundle("name", "demo.echo")).getBinder("binder"));
        System.out.println("ipcclient: query nosuch = " + call("query", bundle("name", "nosuch")).getBinder("binder"));
        // Two syncs from the same pid and start time, each with a different pointer.
        for (long ptr : new long[]{4660, 22136}) {
            show("server syncIpcControllerPtr " + ptr, call("syncIpcControllerPtr", bundle("pid", Process.myPid(),
                    "processStartTime", Process.getStartUptimeMillis(), "controllerPtr", ptr)));
        }
        // Same pid with a later start time, as a new process that reused the pid would present it.
        show("reused pid syncIpcControllerPtr 39321", call("syncIpcControllerPtr", bundle("pid", Process.myPid(),
                "processStartTime", Process.getStartUptimeMillis() + 1, "controllerPtr", 39321L)));
        Bundle handle = call("getServiceSyncHandle", bundle("serviceName", "demo.echo", "clientPid", Process.myPid(),
                "clientTid", Process.myTid()));
        show("client getServiceSyncHandle demo.echo", handle);
        // The other end of the handle reached native code through onServiceSyncHandle, so the same
        // ping and pong crosses it.
        pingPong(handle.getParcelable("syncHandle"), nativeFd("onServiceSyncHandle("));
        show("client getServiceSyncHandle nosuch", call("getServiceSyncHandle", bundle("serviceName", "nosuch",
                "clientPid", Process.myPid(), "clientTid", Process.myTid())));
        // Sent twice, the second time for a name already removed.
        Bundle remove = bundle("name", "demo.echo", "namespaceDesc", SERVER, "servicePid", Process.myPid());
        show("server removeService demo.echo", call("removeService", remove));
        Thread.sleep(300);
        show("client getService demo.echo after remove", clientGet("demo.echo"));
        show("server removeService demo.echo again", call("removeService", remove));
    }

    /** The descriptor in the last native callback line that starts with call. */
    private static int nativeFd(String call) {
        String line = "";
        for (String l : Host.callbacks()) {
            if (l.startsWith("native <- " + call)) {
                line = l;
            }
        }
        // Later matches replace earlier ones, so the last callback wins. For a line such as native
        // <- onServiceSyncHandle(42, 7, 9), the text after the prefix is "42, 7, 9)", and
        // splitting at the first comma or parenthesis gives 42. With no match, the empty line
        // makes substring throw.
        return Integer.parseInt(line.substring(("native <- " + call).length()).split("[,)]")[0]);
    }

    private static void pingPong(ParcelFileDescriptor client, int serverFd) throws IOException {
        // fromFd duplicates the native descriptor, so closing server at the end leaves native
        // code's copy open.
        ParcelFileDescriptor server = ParcelFileDescriptor.fromFd(serverFd);
        byte[] buf = new byte[16];
        new FileOutputStream(client.getFileDescriptor()).write("ping".getBytes());
        // A single read of up to 16 bytes, which expects the four written bytes to arrive
        // together.
        int n = new FileInputStream(server.getFileDescriptor()).read(buf);
        System.out.println("ipcclient: server fd " + serverFd + " read " + new String(buf, 0, n));
        new FileOutputStream(server.getFileDescriptor()).write("pong".getBytes());
        n = new FileInputStream(client.getFileDescriptor()).read(buf);
        System.out.println("ipcclient: client fd " + client.getFd() + " read " + new String(buf, 0, n));
        server.close();
    }

    private static Bundle clientGet(String name) {
        // Looks up the service as the client, with the client namespace and this process's pid and
        // uid.
        return call("getService", bundle("name", name, "namespaceDesc", CLIENT, "pid", Process.myPid(),
                "uid", Process.myUid()));
    }

    /** Extras of keys and values (binders, strings, ints, longs). */
    private static Bundle bundle(Object... keyValues) {
        Bundle extras = new Bundle();
        // Arguments come as key and value pairs, so the count must be even. A value that isn't a
        // binder, Integer or Long is cast to String, which throws for any other type; null is
        // stored as a null string.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof IBinder) {
                extras.putBinder(key, (IBinder) value);
            } else if (value instanceof Integer) {
                extras.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                extras.putLong(key, (Long) value);
            } else {
                extras.putString(key, (String) value);
            }
        }
        return extras;
    }

    private static Bundle call(String method, Bundle extras) {
        return sContext.getContentResolver().call(IpcManager.URI, method, null, extras);
    }

    private static void show(String what, Bundle answer) {
        if (answer != null) {
            // size() unpacks a Bundle that arrived parcelled, so the printed text shows its
            // entries rather than only a data size.
            answer.size();
        }
        System.out.println("ipcclient: " + what + " = " + answer);
    }
}
