/*
 * Feeds boot-related intents straight to CoreService.StatusReceiver, reads the resulting status
 * from the binder returned by CoreService.getBinder, and checks the broadcasts the Application
 * sent along the way. The second test reads the library names and file descriptors served for each
 * library type and ABI.
 */
package com.pelvovik.systemserver.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.xrenv.XRConnectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The core service's boot status and broadcasts, and its libraries from the component directory. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreServiceTest {

    @Test
    public void statusFollowsBootAndTellsApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreService.StatusReceiver receiver = new CoreService.StatusReceiver();
        CoreService.CoreServiceImpl service = CoreService.getBinder();
        // Starting with a destroy puts the status at UN_BOOT whatever an earlier test left behind.
        receiver.onReceive(app, new Intent(CoreService.ACTION_IRIS_SERVICE_DESTROY));
        assertEquals(XRConnectUtil.UN_BOOT, service.getXRServiceStatus());
        receiver.onReceive(app, new Intent(CoreService.ACTION_IRIS_SERVICE_READY));
        // Service ready gives only BOOTING and registers the binder in ServiceManager under
        // SERVICE_CORE; the boot completes only when the compositor is ready.
        assertEquals(XRConnectUtil.BOOTING, service.getXRServiceStatus());
        assertEquals(service, ServiceManager.getInstance().getService(XRConnectUtil.SERVICE_CORE));
        receiver.onReceive(app, new Intent(CoreService.ACTION_IRIS_COMPOSITOR_READY));
        assertEquals(XRConnectUtil.BOOT_COMPLETED, service.getXRServiceStatus());
        receiver.onReceive(app, new Intent(CoreService.ACTION_IRIS_SERVICE_DESTROY));
        assertEquals(XRConnectUtil.UN_BOOT, service.getXRServiceStatus());
        // The last two broadcasts are the boot-completed one from the compositor step and the
        // shutdown from the final destroy, in that order.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(XRConnectUtil.XR_ACTION_BOOT_COMPLETED, sent.get(sent.size() - 2).getAction());
        assertEquals(XRConnectUtil.XR_ACTION_SHUTDOWN, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void librariesPairWithNamesAndUnknownTypeHasNone() throws Exception {
        CoreService.CoreServiceImpl service = CoreService.getBinder();
        assertEquals("1.1.0", service.getXRServiceVsersion());
        // Names come in a fixed order, and the descriptor array for arm64-v8a has one entry per
        // name.
        assertArrayEquals(new String[]{"libxrc++_shared.so", "libirisutils.so", "libxr-env-lib.so"},
                service.getNameList(XRConnectUtil.XR_LIB_TYPE_WINDOW));
        assertEquals(3, service.getLibsFd("arm64-v8a", XRConnectUtil.XR_LIB_TYPE_WINDOW).length);
        // A type with no libraries gives null for both names and descriptors, and so does an ABI
        // with no libraries for a known type.
        assertNull(service.getNameList(XRConnectUtil.XR_LIB_TYPE_WIN_SERVICE));
        assertNull(service.getLibsFd("arm64-v8a", XRConnectUtil.XR_LIB_TYPE_WIN_SERVICE));
        assertNull(service.getLibsFd("x86", XRConnectUtil.XR_LIB_TYPE_WINDOW));
    }
}
