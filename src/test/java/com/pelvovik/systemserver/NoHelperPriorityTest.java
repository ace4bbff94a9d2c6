/*
 * Checks the thread priority path before Host.start has run. ModuleBridge.setThreadPriority(1, 2,
 * 10) answers -1, and the request goes out as an ACTION_SET_PRIORITY broadcast whose tid extra
 * carries the second argument, 2.
 */
package com.pelvovik.systemserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The thread priority without the helper app: the request goes out as a broadcast and -1 comes back. */
@RunWith(RobolectricTestRunner.class)
public class NoHelperPriorityTest {

    @Test
    public void priorityWithoutHelper() {
        assertEquals(-1, ModuleBridge.getInstance().setThreadPriority(1, 2, 10));
        // The first recorded broadcast is taken, so the priority request must be the earliest
        // broadcast the application sent in this sandbox.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("ACTION_SET_PRIORITY", sent.getAction());
        assertEquals(2, sent.getIntExtra("tid", 0));
    }
}
