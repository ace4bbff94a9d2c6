package com.pelvovik.systemserver.ixrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPropertyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Job 34 through the start: the example's ixrsdk calls reach the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IxrSdkJobTest {

    @Test
    public void exampleCallsReachNative() throws Exception {
        Host.start();
        Host.replay("run ixrsdkclient.IxrSdkClient");
        assertTrue(Host.callbacks().contains("native <- nativeBroadcastMessage({\"action\":\"demo.action.HELLO\","
                + "\"packageName\":\"ixrsdkclient\",\"extras\":{\"count\":3,\"text\":\"hello\"}})"));
        assertTrue(Host.callbacks().stream().anyMatch(l -> l.startsWith("native <- nativeCommitKeyEvent({\"action\":0,\"keyCode\":66")));
        assertEquals("hello", IXRPropertyManager.getString("demo.greeting", "none"));
        // a property that isn't set gives the default
        assertEquals(-1, IXRPropertyManager.getInt("demo.not.set", -1));
        Host.quit();
    }
}
