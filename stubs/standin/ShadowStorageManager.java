package standin;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the storage service's volume list (vold), which Robolectric's StorageManager lacks:
 * getVolumes answers the device's internal private volume, mounted at the app's data folder.
 */
@Implements(StorageManager.class)
public class ShadowStorageManager extends org.robolectric.shadows.ShadowStorageManager {

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        // Only this volume is listed; Android also lists others, such as emulated shared storage.
        VolumeInfo data = new VolumeInfo(VolumeInfo.ID_PRIVATE_INTERNAL, VolumeInfo.TYPE_PRIVATE, null, null);
        data.path = RuntimeEnvironment.getApplication().getDataDir().getPath();
        data.state = VolumeInfo.STATE_MOUNTED;
        return Collections.singletonList(data);
    }
}
