/*
 * Drives the IPC content provider at IpcManager.URI under Robolectric through
 * ContentResolver.call, with a local IIpc.Stub as each caller's binder. The Stub's callbacks
 * record notices, the server's socket end and the death recipient into fields. The tests cover add
 * and remove notices, cleanup after a server dies, the socket pair from getService, and how
 * syncIpcControllerPtr keeps one pointer per process start time.
 */
package com.pelvovik.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IpcProviderTest {
    private final List<String> mNotices = new ArrayList<>();
    private ParcelFileDescriptor mServerEnd;
    private IBinder.DeathRecipient mDeath;

    /**
     * keyValues come in pairs, key then value, and an odd count throws on the last key. Each call
     * also sends a fresh Stub under "binder", so the fields hold what the latest binder saw.
     */
    private Bundle call(String method, String... keyValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.putString(keyValues[i], keyValues[i + 1]);
        }
        extras.putBinder("binder", new IIpc.Stub() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                // Kept so a test can fire binderDied by hand.
                mDeath = recipient;
            }

            @Override
            public void onServiceFdCreated(String name, ParcelFileDescriptor fd, int pid, int uid, String ns) {
                mServerEnd = fd;
            }

            @Override
            public void onServiceSyncHandle(ParcelFileDescriptor fd, int pid, int tid) {
            }

            @Override
            public void onServiceChanged(String name, String protocol, String desc, int characteristics, boolean added) {
                // Recorded under the list's lock as the name and the added flag, for example "a
                // true".
                synchronized (mNotices) {
                    mNotices.add(name + " " + added);
                }
            }
        });
        return RuntimeEnvironment.getApplication().getContentResolver().call(IpcManager.URI, method, null, extras);
    }

    @Test
    public void removeNoticeIsSentAndTheServiceIsGone() throws Exception {
        call("reg_notify", "namespaceDesc", "client");
        call("addService", "name", "a", "protocol", "p");
        // Adding a name that is already registered returns a null Bundle.
        assertNull(call("addService", "name", "a", "protocol", "p"));
        call("removeService", "name", "a");
        // The notices arrive asynchronously, so the test pumps until both are in or 2000 ms have
        // passed.
        Host.pumpUntil(() -> mNotices.size() >= 2, 2000);
        assertEquals(List.of("a true", "a false"), mNotices);
        assertFalse(call("getService", "name", "a").getBoolean("isExist"));
        // Removing a name that is already gone also returns null.
        assertNull(call("removeService", "name", "a"));
    }

    @Test
    public void deadServerLosesItsServiceWhichCanBeAddedAgain() throws Exception {
        call("reg_notify");
        call("addService", "name", "a", "protocol", "p");
        mDeath.binderDied();
        // The add is retried inside pumpUntil because cleanup may lag the death; a non-null reply
        // means the name is free again.
        assertTrue(Host.pumpUntil(() -> call("addService", "name", "a", "protocol", "p") != null, 2000));
    }

    @Test
    public void getServiceHandsClientAndServerTheEndsOfOneSocketPair() throws Exception {
        call("addService", "name", "a", "protocol", "p");
        // The reply's "serverFd" is the client's end, while mServerEnd came from
        // onServiceFdCreated.
        ParcelFileDescriptor clientEnd = call("getService", "name", "a").getParcelable("serverFd");
        new FileOutputStream(clientEnd.getFileDescriptor()).write(7);
        // A byte written on one end is read on the other, showing both descriptors are ends of one
        // socket pair.
        assertEquals(7, new FileInputStream(mServerEnd.getFileDescriptor()).read());
    }

    @Test
    public void controllerPointerIsKeptUntilThePidIsReused() {
        Bundle first = new Bundle();
        first.putLong("processStartTime", 5);
        first.putLong("controllerPtr", 11);
        // The copies keep processStartTime 5 and change only the pointer, so only the third bundle
        // looks like a new process.
        Bundle again = new Bundle(first);
        again.putLong("controllerPtr", 22);
        Bundle reused = new Bundle(again);
        reused.putLong("processStartTime", 6);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(11, resolver.call(IpcManager.URI, "syncIpcControllerPtr", null, first).getLong("controllerPtr"));
        assertEquals(11, resolver.call(IpcManager.URI, "syncIpcControllerPtr", null, again).getLong("controllerPtr"));
        // The same start time keeps the first pointer, so 22 is ignored at first; start time 6
        // marks a new process, so its 22 is taken.
        assertEquals(22, resolver.call(IpcManager.URI, "syncIpcControllerPtr", null, reused).getLong("controllerPtr"));
    }
}
