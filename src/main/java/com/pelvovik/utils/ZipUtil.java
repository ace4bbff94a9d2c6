/*
 * Extracts zip archives into a directory, either from a file path or from the app's assets, and
 * both paths go through writeEntry, which makes directories and copies entry bytes. Only the
 * file-path variant reports percent progress and routes errors through the optional callback; the
 * asset variant streams entries and lets every error propagate.
 */
package com.pelvovik.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * Null when built with the no-argument constructor, which makes unzipFile throw instead of
     * calling onError.
     */
    private final IZipProgressCallback mCallback;

    public ZipUtil() {
        this(null);
    }

    public ZipUtil(IZipProgressCallback callback) {
        mCallback = callback;
    }

    /**
     * Extracts zipPath into destDir, creating destDir. A zip that cannot be opened is thrown (the
     * callers read that as an invalid path). An error while extracting goes to onError when there
     * is a callback, otherwise it is thrown. Progress is the percentage of entries written; onDone
     * follows the last entry.
     */
    public void unzipFile(String zipPath, String destDir) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            File dir = new File(destDir);
            dir.mkdirs();
            // size is the entry count and serves as the progress denominator; an empty zip never
            // enters the loop, so the division never sees zero.
            int total = zipFile.size();
            int count = 0;
            int lastPercent = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                InputStream in = zipFile.getInputStream(entry);
                try {
                    writeEntry(entry, in, dir);
                } finally {
                    in.close();
                }
                count++;
                // Progress is an integer percent: for example, entry 3 of 7 gives 300 / 7 = 42.
                // Only changes are reported, and the last entry always gives 100.
                int percent = count * 100 / total;
                if (mCallback != null && percent != lastPercent) {
                    lastPercent = percent;
                    mCallback.onProgress(percent);
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "unzipFile " + zipPath + " failed: " + e);
            if (mCallback == null) {
                throw e;
            }
            mCallback.onError(e.toString());
            // Returning here skips onDone, so a callback sees onError or onDone but never both;
            // the finally block still closes the zip.
            return;
        } finally {
            zipFile.close();
        }
        if (mCallback != null) {
            mCallback.onDone();
        }
    }

    /**
     * Extracts the zip file at assetZipPath in the app's assets into destDir.
     */
    public static void unzipAssetsFolder(Context context, String assetZipPath, String destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(context.getAssets().open(assetZipPath));
        try {
            File dir = new File(destDir);
            dir.mkdirs();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Reading a ZipInputStream stops at the end of the current entry, so each pass
                // copies exactly one entry.
                writeEntry(entry, in, dir);
            }
        } finally {
            in.close();
        }
    }

    private static void writeEntry(ZipEntry entry, InputStream in, File dir) throws IOException {
        File target = new File(dir, entry.getName());
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        // Parent directories are made here too, for entries whose directory entry is missing or
        // comes later in the archive.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Only the output is closed; the input belongs to the caller, and the asset stream
            // must stay open for the next entry.
            out.close();
        }
    }
}
