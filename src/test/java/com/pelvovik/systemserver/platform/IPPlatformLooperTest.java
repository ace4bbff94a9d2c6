/*
 * Checks that IPPlatformLooper passes a queued message to its registered callback on a thread
 * named "platform looper", and that getInstance returns a new object after exit.
 */
package com.pelvovik.systemserver.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IPPlatformLooperTest {

    /** A queued message reaches the registered callback on the looper's own thread; exit starts anew. */
    @Test
    public void deliversOnItsThreadAndRestartsAfterExit() throws Exception {
        // One slot is enough for the single message; poll waits up to 5 s, so a missed delivery
        // fails the test instead of blocking it.
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        IPPlatformLooper looper = IPPlatformLooper.getInstance();
        looper.registerLooperCallback(msg -> got.add(msg.what + " " + Thread.currentThread().getName()));
        Message msg = Message.obtain();
        msg.what = 126;
        looper.queueMessage(msg);
        assertEquals("126 platform looper", got.poll(5, TimeUnit.SECONDS));

        looper.exit();
        // getInstance returning a different object shows that exit dropped the old singleton.
        assertNotSame(looper, IPPlatformLooper.getInstance());
    }
}
