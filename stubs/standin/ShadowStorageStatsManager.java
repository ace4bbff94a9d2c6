package standin;

import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the storage stats service: the internal volume's total bytes are the size of the
 * file system that holds the app's data folder; other volumes are asked of Robolectric's table.
 */
@Implements(StorageStatsManager.class)
public class ShadowStorageStatsManager extends org.robolectric.shadows.ShadowStorageStatsManager {

    @Override
    @Implementation
    protected long getTotalBytes(UUID storageUuid) throws IOException {
        return StorageManager.UUID_DEFAULT.equals(storageUuid)
                ? RuntimeEnvironment.getApplication().getDataDir().getTotalSpace() : super.getTotalBytes(storageUuid);
    }
}
