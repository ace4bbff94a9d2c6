/*
 * Covers three areas in one started host: soft keyboard state reaching native callback 9, the
 * service registry's lookup, re-add, death and callback handling, and IpcProvider add and remove
 * notices. Each section checks the recorded "native <- ..." lines or ServiceManager's return
 * values, so steps within a section must keep their order.
 */
package com.pelvovik.systemserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvovik.ipc.IpcManager;
import com.pelvovik.manager.ServiceManager;
import com.pelvovik.servicemanager.IServiceManager;
import com.pelvovik.servicemanager.IServiceManagerCallback;
import com.pelvovik.systemserver.manager.IPServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Host;

/** Soft keyboard, service registry and IpcProvider through the start. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRegistryIpcJobsTest {

    @Test
    public void keyboardRegistryAndIpcProvider() throws Exception {
        Host.start();
        // the keyboard state reaches native from the service and the manager alike; a hide
        // with nothing shown comes from the manager alone. Typed text and keys come back too.
        Host.call("onCompositorReady");
        Host.call("setInputMethodKeyboardStateCallback", "9");
        // Replays four commands: a plain show, a show with type 129, and two hides.
        Host.replay("showSoftInput", "showSoftInputWithType 129", "hideSoftInput 0 1000 7", "hideSoftInput 0 1000 7");
        String state = "native <- nativeCallInputKeyboardStateChangedFunction(9, ";
        // Each show reaches native twice, once from the service and once from the manager, for
        // input types 0 and 129. The first hide also gives two lines, and the second gives only
        // one.
        assertEquals(Arrays.asList(state + "1, 0, true)", state + "1, 0, true)", state + "1, 129, true)",
                        state + "1, 129, true)", state + "0, 0, true)", state + "0, 0, true)", state + "0, 0, true)"),
                Host.callbacks().stream().filter(l -> l.startsWith(state)).collect(Collectors.toList()));
        Host.call("commitText", "\"hi\"");
        Host.call("commitSoftwareKey", "\"KEYCODE_DEL\"", "1");
        // Text and key commits reach native with the same arguments that were passed to Host.call.
        assertTrue(Host.callbacks().contains("native <- commitText(\"hi\")"));
        assertTrue(Host.callbacks().contains("native <- commitSoftwareKey(\"KEYCODE_DEL\", 1)"));

        // the system server's services are found by name; an unknown name gives null
        assertEquals("com.pelvovik.runner.IRunnerManager",
                ServiceManager.getInstance().getService("runner_manager").getInterfaceDescriptor());
        assertNull(ServiceManager.getInstance().getService("nosuch_manager"));
        // a name added again keeps its new binder when the old one's process dies
        List<IBinder.DeathRecipient> deaths = new ArrayList<>();
        // This binder stores death recipients instead of linking them, so the test can fire a
        // death by hand.
        ServiceManager.getInstance().addService("registry_test", new Binder() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                deaths.add(recipient);
            }
        });
        Binder live = new Binder();
        ServiceManager.getInstance().addService("registry_test", live);
        // Firing the old binder's death after live replaced it must leave live registered under
        // the name.
        deaths.get(0).binderDied();
        assertSame(live, ServiceManager.getInstance().getService("registry_test"));
        // a client that died still registered fails no add, and the others hear it
        IServiceManager registry = IServiceManager.Stub.asInterface(IPServiceManager.getInstance().getService());
        // This callback always throws DeadObjectException; the add below must still succeed, and
        // the second callback must still hear it.
        registry.registerCallback(new IServiceManagerCallback.Stub() {
            @Override
            public void onEvent(String name, int event) throws RemoteException {
                throw new DeadObjectException();
            }
        });
        List<String> heard = new ArrayList<>();
        registry.registerCallback(new IServiceManagerCallback.Stub() {
            @Override
            public void onEvent(String name, int event) {
                heard.add(name + " " + event);
            }
        });
        assertTrue(ServiceManager.getInstance().addService("registry_more", new Binder()));
        // The working callback hears only the new name, with event 0 for the add.
        assertEquals(Arrays.asList("registry_more 0"), heard);

        // a service added and removed: the process on IpcManager is told of both
        IpcManager.init(RuntimeEnvironment.getApplication(), "demo");
        Bundle echo = new Bundle();
        echo.putString("name", "demo.echo");
        echo.putString("desc", "echo service");
        echo.putInt("characteristics", 1);
        RuntimeEnvironment.getApplication().getContentResolver().call(IpcManager.URI, "addService", null, echo);
        RuntimeEnvironment.getApplication().getContentResolver().call(IpcManager.URI, "removeService", null, echo);
        // Waits for the removal line, whose last argument is false; the add line, ending in true,
        // must have been recorded as well.
        Host.pumpUntil(() -> Host.called("native <- nativeServiceChanged(\"demo\", \"demo.echo\", \"echo service\", 1, false)"), 2000);
        assertTrue(Host.callbacks().contains("native <- nativeServiceChanged(\"demo\", \"demo.echo\", \"echo service\", 1, true)"));
        assertTrue(Host.callbacks().contains("native <- nativeServiceChanged(\"demo\", \"demo.echo\", \"echo service\", 1, false)"));
        Host.quit();
    }
}
