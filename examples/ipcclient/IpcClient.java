package ipcclient;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.pelvovik.ipc.IIpc;
import com.pelvovik.ipc.IpcManager;
import com.pelvovik.ipc.IpcServerInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.Host;

/**
 * Example of two processes on IpcProvider (the part other apps play): "demo_server" uses
 * IpcManager (its notices go on to native code), "demo_client" calls the provider through
 * ContentResolver.call as its own IpcManager would. "run ipcclient.IpcClient" adds demo.echo,
 * gets it, lists, queries, syncs controller pointers, asks for a sync handle, removes it, and tries
 * each on a name that isn't registered. Through the socket pairs handed out (the client's end in the
 * answer, the server's end as native code got it) the client sends "ping" and the server answers "pong".
 */
public class IpcClient {
    private static final String CLIENT = "demo_client";
    private static Context sContext;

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
        IpcManager.init(sContext, "demo_server");
        Bundle reg = new Bundle();
        reg.putBinder("binder", sClientIpc);
        reg.putString("name", "ipcclient");
        reg.putString("namespaceDesc", CLIENT);
        reg.putInt("clientPid", Process.myPid());
        call("reg_notify", reg);

        show("server addService demo.echo", IpcManager.addService("demo.echo", "echo", "echo service", 1));
        show("server addService demo.echo again", IpcManager.addService("demo.echo", "echo", "echo service", 1));
        Thread.sleep(300);
        Bundle first = clientGet("demo.echo");
        show("client getService demo.echo", first);
        pingPong(first.getParcelable("serverFd"), nativeFd("nativeIpcFdCreated(\"demo.echo\", "));
        show("client getService demo.echo again", clientGet("demo.echo"));
        show("client getService nosuch", clientGet("nosuch"));
        Bundle list = IpcManager.getServiceList("");
        for (int i = 0; i < list.getInt("count"); i++) {
            IpcServerInfo info = (IpcServerInfo) list.getSerializable("Service" + i);
            System.out.println("ipcclient: getServiceList Service" + i + " = " + info.mServiceName + " "
                    + info.mServiceProtocol + " " + info.mServiceDesc + " " + info.mNamespaceDesc + " pid " + info.mServerPid);
        }
        show("getServiceList protocol other", IpcManager.getServiceList("other"));
        System.out.println("ipcclient: query demo.echo = " + IpcManager.query("demo.echo"));
        System.out.println("ipcclient: query nosuch = " + IpcManager.query("nosuch"));
        System.out.println("ipcclient: server syncIpcControllerPtr 4660 = " + IpcManager.syncIpcControllerPtr(4660));
        System.out.println("ipcclient: server syncIpcControllerPtr 22136 = " + IpcManager.syncIpcControllerPtr(22136));
        Bundle ptr = new Bundle();
        ptr.putInt("pid", Process.myPid());
        ptr.putLong("processStartTime", Process.getStartUptimeMillis() + 1);
        ptr.putLong("controllerPtr", 39321);
        show("reused pid syncIpcControllerPtr 39321", call("syncIpcControllerPtr", ptr));
        Bundle sync = new Bundle();
        sync.putString("serviceName", "demo.echo");
        sync.putInt("clientPid", Process.myPid());
        sync.putInt("clientTid", Process.myTid());
        Bundle handle = call("getServiceSyncHandle", sync);
        show("client getServiceSyncHandle demo.echo", handle);
        pingPong(handle.getParcelable("syncHandle"), nativeFd("onServiceSyncHandle("));
        sync.putString("serviceName", "nosuch");
        show("client getServiceSyncHandle nosuch", call("getServiceSyncHandle", sync));
        show("server removeService demo.echo", IpcManager.removeService("demo.echo"));
        Thread.sleep(300);
        show("client getService demo.echo after remove", clientGet("demo.echo"));
        show("server removeService demo.echo again", IpcManager.removeService("demo.echo"));
    }

    /** The descriptor in the last native callback line that starts with call. */
    private static int nativeFd(String call) {
        String line = "";
        for (String l : Host.callbacks()) {
            if (l.startsWith("native <- " + call)) {
                line = l;
            }
        }
        return Integer.parseInt(line.substring(("native <- " + call).length()).split("[,)]")[0]);
    }

    private static void pingPong(ParcelFileDescriptor client, int serverFd) throws IOException {
        ParcelFileDescriptor server = ParcelFileDescriptor.fromFd(serverFd);
        byte[] buf = new byte[16];
        new FileOutputStream(client.getFileDescriptor()).write("ping".getBytes());
        int n = new FileInputStream(server.getFileDescriptor()).read(buf);
        System.out.println("ipcclient: server fd " + serverFd + " read " + new String(buf, 0, n));
        new FileOutputStream(server.getFileDescriptor()).write("pong".getBytes());
        n = new FileInputStream(client.getFileDescriptor()).read(buf);
        System.out.println("ipcclient: client fd " + client.getFd() + " read " + new String(buf, 0, n));
    }

    private static Bundle clientGet(String name) {
        Bundle get = new Bundle();
        get.putString("name", name);
        get.putString("namespaceDesc", CLIENT);
        get.putInt("pid", Process.myPid());
        get.putInt("uid", Process.myUid());
        return call("getService", get);
    }

    private static Bundle call(String method, Bundle extras) {
        return sContext.getContentResolver().call(IpcManager.URI, method, null, extras);
    }

    private static void show(String what, Bundle answer) {
        if (answer != null) {
            answer.size();
        }
        System.out.println("ipcclient: " + what + " = " + answer);
    }
}
