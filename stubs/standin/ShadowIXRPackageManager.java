/*
 * Each call registers a new record per app, so pointers differ between calls.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPackageManager;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.ArrayList;

/**
 * Stand-in for libsystemserver's package list behind IXRPackageManager: the installed app list is
 * native's app list (ShadowNativeUtil.APPS), one native package record (ShadowIXRPackageInfo) per
 * app. Other natives answer 0/null.
 */
@Implements(IXRPackageManager.class)
public class ShadowIXRPackageManager {

    @Implementation
    protected long[] nativeGetInstallAppList() {
        List<IPAppPackageInfo.AppBean> apps = new ArrayList<>(ShadowNativeUtil.APPS.values());
        long[] ptrs = new long[apps.size()];
        for (int i = 0; i < ptrs.length; i++) {
            ptrs[i] = ShadowIXRPackageInfo.create(apps.get(i));
        }
        return ptrs;
    }
}
