/*
 * nativeStartSystemServer blocks its caller. It waits for a task posted to the bridge's
 * mHandlerThread, calls onXRSystemReady, then waits on QUIT before calling onXRSystemDestroy. The
 * ready and destroyed flags let other threads watch, and reset drains stale QUIT permits.
 */
package standin;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelvovik.systemserver.ModuleBridge;
import com.pelvovik.systemserver.platform.IPSystemListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for libsystemserver's system-server entry behind ModuleBridge: the component root is the
 * project's src/main (it holds assets/module.json); the server reports ready, runs until
 * NativeUtil.nativeSemaphorePost or nativeXRExit, then reports destroy. Like the device's runtime,
 * which takes seconds to start, it reports ready only after the work the app queued on its own
 * SystemServer handler thread has run.
 */
@Implements(ModuleBridge.class)
public class ShadowModuleBridge {
    static final Semaphore QUIT = new Semaphore(0);
    static volatile boolean ready;
    static volatile boolean destroyed;
    @RealObject
    private ModuleBridge bridge;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String nativeGetComponentRootDirectory() {
        return new File("src/main").getAbsolutePath();
    }

    @Implementation
    protected void nativeStartSystemServer(IPSystemListener listener, String jModuleConfig,
                                           String resourceRootPath) {
        System.out.println("native: system server starts, module config " + jModuleConfig
                + ", resource root " + resourceRootPath);
        destroyed = false;
        Semaphore queued = new Semaphore(0);
        HandlerThread appThread = ReflectionHelpers.getField(bridge, "mHandlerThread");
        new Handler(appThread.getLooper()).post(queued::release);
        queued.acquireUninterruptibly();
        listener.onXRSystemReady();
        ready = true;
        System.out.println("native -> onXRSystemReady() done");
        QUIT.acquireUninterruptibly();
        ready = false;
        listener.onXRSystemDestroy();
        System.out.println("native -> onXRSystemDestroy() done");
        destroyed = true;
    }

    @Implementation
    protected void nativeXRExit() {
        QUIT.release();
    }

    @Resetter
    public static void reset() {
        QUIT.drainPermits();
        ready = false;
        destroyed = false;
    }
}
