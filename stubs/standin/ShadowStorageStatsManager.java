package standin;

import android.app.usage.StorageStatsManager;
import android.os.Environment;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the storage stats service: the internal volume's total bytes are the size of the
 * file system that holds the app's data folder; other volumes are asked of Robolectric's table.
 * StatFs of the data directory answers that file system's figures too.
 */
@Implements(StorageStatsManager.class)
public class ShadowStorageStatsManager extends org.robolectric.shadows.ShadowStorageStatsManager {

    /** StatFs of the data directory: the blocks of the file system that holds the app's data folder. */
    static void registerDataStats() {
        File data = RuntimeEnvironment.getApplication().getDataDir();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (data.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    @Override
    @Implementation
    protected long getTotalBytes(UUID storageUuid) throws IOException {
        // This is the exact size of the host file system. Android rounds the internal volume's
        // total up to a standard storage size.
        return StorageManager.UUID_DEFAULT.equals(storageUuid)
                ? RuntimeEnvironment.getApplication().getDataDir().getTotalSpace() : super.getTotalBytes(storageUuid);
    }
}
