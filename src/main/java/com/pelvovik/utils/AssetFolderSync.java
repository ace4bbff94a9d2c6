/*
 * Decides whether an asset folder tree in the APK differs from a directory on disk, and copies
 * over the files that are missing or changed. Both the check and the sync walk the asset listing
 * recursively. Entries that cannot be opened as a stream are treated as subfolders and mapped to
 * subdirectories of the same name. Each file is compared by SHA-256 checksum of the asset against
 * the existing destination file. A FileNameMapper can rename destination files, not folders; the
 * default keeps the asset name. For example, "conf" holding "a.json" and "sub/b.json" synced to /x
 * compares /x/a.json and /x/sub/b.json.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 校验asset下面文件夹和外部存储是否一致，不一致需要更新，一致就忽略更新
 */
public class AssetFolderSync {

    public static final String TAG = "AssetFolderSync";

    /**
     * Identity mapper used by the overloads that take no mapper.
     */
    private static FileNameMapper sDefaultFileNameMapper = new FileNameMapper() {
        @Override
        public String getFileNameForAssetRes(String assetRes) {
            return assetRes;
        }
    };

    public enum SyncResult {
        SYNC_SUCCEED, SYNC_ERROR
    }

    public interface FileNameMapper {
        String getFileNameForAssetRes(String assetRes);
    }

    public static boolean checkNeedSync(Context context, String assetFolder, File dir) throws IOException {
        return checkNeedSync(context, assetFolder, dir, sDefaultFileNameMapper);
    }

    public static boolean checkNeedSync(Context context, String assetFolder, File dir, FileNameMapper fileNameMapper)
            throws IOException {
        return doCheckNeedSync(context, context.getAssets(), assetFolder, dir, fileNameMapper);
    }

    public static SyncResult syncAssetFolderToFile(Context context, String assetFolder, File dir)
            throws IOException {
        return syncAssetFolderToFile(context, assetFolder, dir, sDefaultFileNameMapper);
    }

    public static SyncResult syncAssetFolderToFile(Context context, String assetFolder,
                                                   File dir, FileNameMapper fileNameMapper) throws IOException {
        return doSyncAssetFolderToFile(context, context.getAssets(), assetFolder, dir, fileNameMapper);
    }

    private static SyncResult doSyncAssetFolderToFile(Context context,
                                                      AssetManager assetManager, String assetFolder, File dir,
                                                      FileNameMapper fileNameMapper)
            throws IOException {
        // An empty assetFolder lists the asset root, and each child path is then the bare file
        // name.
        String filePaths[] = assetManager.list(assetFolder);
        // An empty or missing asset folder counts as already in sync, so no destination directory
        // is created.
        if (filePaths == null || filePaths.length == 0) {
            return SyncResult.SYNC_SUCCEED;
        }
        // Fails if the destination is not a directory and cannot be created, e.g. when a plain
        // file already has that path.
        if (!dir.isDirectory() && !dir.mkdirs()) { // create dir not successfully, or dir is not directory
            return SyncResult.SYNC_ERROR;
        }

        for (String fileName : filePaths) {

            String fileAssetPath;
            if (TextUtils.isEmpty(assetFolder)) {
                fileAssetPath = fileName;
            } else {
                fileAssetPath = assetFolder + File.separator + fileName;
            }

            // Recurses into subfolders; the first error anywhere stops the whole sync.
            if (isAssetFolder(context, assetManager, fileAssetPath)) {
                File newDir = new File(dir, fileName);
                SyncResult ret = doSyncAssetFolderToFile(context, assetManager, fileAssetPath,
                        newDir, fileNameMapper);
                if (ret == SyncResult.SYNC_ERROR) {
                    return SyncResult.SYNC_ERROR;
                }
            } else {
                // Only files whose checksum differs, or that are missing on disk, are copied.
                if (doCheckNeedSyncFile(context, assetManager, fileAssetPath,
                        (new File(dir, fileNameMapper.getFileNameForAssetRes(fileName))))) {
                    SyncResult ret = doSyncAssetFileToFile(context, assetManager, fileAssetPath,
                            new File(dir, fileNameMapper.getFileNameForAssetRes(fileName)));
                    if (ret == SyncResult.SYNC_ERROR) {
                        return SyncResult.SYNC_ERROR;
                    }
                }
            }
        }
        return SyncResult.SYNC_SUCCEED;
    }

    /**
     * Overwrites dstFile with the asset's bytes in 8 KB chunks. Both streams are closed even on
     * failure, and the first IOException is then rethrown.
     */
    public static SyncResult doSyncAssetFileToFile(Context context, AssetManager assetManager,
                                                   String assetFile, File dstFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        IOException exception = null;
        try {
            input = assetManager.open(assetFile);
            output = new FileOutputStream(dstFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            // Streams are nulled after a normal close so the cleanup below skips them.
            input.close();
            input = null;
            output.flush();
            output.close();
            output = null;
        } catch (IOException e) {
            exception = e;
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }

        if (exception != null) {
            throw exception;
        }
        return SyncResult.SYNC_SUCCEED;
    }

    /**
     * A path counts as a folder whenever opening it as an asset throws IOException, so an
     * unreadable file is also treated as a folder.
     */
    private static boolean isAssetFolder(Context context, AssetManager assetManager, String filePath) {
        InputStream input = null;
        try {
            input = assetManager.open(filePath);
            if (input != null) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    private static boolean doCheckNeedSync(Context context,
                                           AssetManager assetManager, String assetFolder, File dir,
                                           FileNameMapper fileNameMapper) throws IOException {
        String filePaths[] = assetManager.list(assetFolder);
        if (filePaths == null || filePaths.length == 0) {
            // An empty folder means nothing needs syncing.
            return false;
        }

        for (String fileName : filePaths) {

            String fileAssetPath;
            if (TextUtils.isEmpty(assetFolder)) {
                fileAssetPath = fileName;
            } else {
                fileAssetPath = assetFolder + File.separator + fileName;
            }

            if (isAssetFolder(context, assetManager, fileAssetPath)) {
                File newDir = new File(dir, fileName);
                // Returns true at the first file in any subfolder that needs an update, without
                // checking the rest.
                if (doCheckNeedSync(context, assetManager, fileAssetPath, newDir, fileNameMapper)) {
                    return true;
                }
            } else {
                if (doCheckNeedSyncFile(context, assetManager, fileAssetPath,
                        (new File(dir, fileNameMapper.getFileNameForAssetRes(fileName))))) {
                    return true;
                }
            }
        }
        return false;
    }


    private static boolean doCheckNeedSyncFile(Context context, AssetManager assetManager,
                                               String assetFile, File dstFile) throws IOException {
        // A missing destination always needs a sync, and no checksum is computed for it.
        if (!dstFile.exists()) {
            return true;
        } else {
            String assetFileChecksum = getAssetFileChecksum(context, assetManager, assetFile);
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(dstFile);
                String dstFileChecksum = getChecksum(fileInputStream);
                // Files match only when the asset checksum is non-null and equal to the
                // destination's. A null asset checksum therefore always means a sync.
                if (assetFileChecksum != null && assetFileChecksum.equals(dstFileChecksum)) {
                    return false;
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                // A read or digest failure on the destination is treated as needing a sync, not as
                // an error.
                return true;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns null when SHA-256 is unavailable. IOException from opening or reading the asset
     * propagates to the caller.
     */
    private static String getAssetFileChecksum(Context context, AssetManager assetManager, String filePath) throws IOException {
        InputStream input = null;
        String checksum = null;
        try {
            input = assetManager.open(filePath);
            if (input != null) {
                try {
                    checksum = getChecksum(input);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return checksum;
    }

    private static String getChecksum(InputStream is) throws IOException, NoSuchAlgorithmException {
        byte[] b = createChecksum(is);
        String res = "";
        for (int i = 0; i < b.length; i++) {
            // Each of the 32 digest bytes is formatted with "%2x" and appended, giving a
            // 64-character string that is compared with equals.
            res += String.format("%2x", (b[i] & 0xff));
        }

        return res;
    }

    private static byte[] createChecksum(InputStream byteInput) throws NoSuchAlgorithmException, IOException {
        final int DEFAULT_BUF_SIZE = 8192;
        byte[] buffer = new byte[DEFAULT_BUF_SIZE];
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        int len = 0;
        // Reads until read returns -1 at end of stream; with a non-empty buffer, read never
        // returns 0.
        do {
            len = byteInput.read(buffer);
            if (len > 0) {
                sha256.update(buffer, 0, len);
            }
        } while (len > 0);
        return sha256.digest();
    }
}
