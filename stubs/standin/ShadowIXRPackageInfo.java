/*
 * Keeps package records in a map keyed by pointers counted up from 0x1000; nativeCreate adds an
 * empty AppBean, create registers a given one, and each getter reads the record under its pointer.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.app.IXRPackageInfo;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for libsystemserver's native package record behind ixrsdk's IXRPackageInfo: a pointer
 * names one app of native's app list; the getters read it. Getters not written here answer 0/null.
 */
@Implements(IXRPackageInfo.class)
public class ShadowIXRPackageInfo {
    private static final Map<Long, IPAppPackageInfo.AppBean> RECORDS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x1000);

    static long create(IPAppPackageInfo.AppBean app) {
        long ptr = NEXT.getAndIncrement();
        RECORDS.put(ptr, app);
        return ptr;
    }

    @Implementation
    protected long nativeCreate() {
        return create(new IPAppPackageInfo.AppBean());
    }

    @Implementation
    protected void nativeDestroy(long nativePtr) {
        RECORDS.remove(nativePtr);
    }

    @Implementation
    protected String nativeGetName(long nativePtr) {
        return RECORDS.get(nativePtr).getName();
    }

    @Implementation
    protected String nativeGetPkg(long nativePtr) {
        return RECORDS.get(nativePtr).getPkg();
    }

    @Implementation
    protected String nativeGetDesc(long nativePtr) {
        return RECORDS.get(nativePtr).getDesc();
    }

    @Implementation
    protected int nativeGetType(long nativePtr) {
        return RECORDS.get(nativePtr).getType();
    }

    @Implementation
    protected int nativeGetVersion(long nativePtr) {
        return RECORDS.get(nativePtr).getVersion();
    }

    @Implementation
    protected String nativeGetVersionName(long nativePtr) {
        return RECORDS.get(nativePtr).getVersionName();
    }

    @Implementation
    protected boolean nativeGetXrApp(long nativePtr) {
        return RECORDS.get(nativePtr).isXrApp();
    }

    @Implementation
    protected boolean nativeGetInstalled(long nativePtr) {
        return RECORDS.get(nativePtr).isInstalled();
    }
}
