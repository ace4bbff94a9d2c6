/*
 * Turns a file path into its text in one call, and reports a missing file as an empty string
 * instead of an exception.
 */
package com.pelvovik.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileIOUtil {

    private static final String TAG = "FileIOUtil";

    /**
     * Reads the whole file as UTF-8 text. A missing or unreadable file gives "", so callers only
     * test the result with isEmpty.
     */
    public static String readFile2String(String filePath) {
        try {
            // StreamUtils.read closes the stream and returns "" on a read error.
            return StreamUtils.read(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            // Only opening the stream can land here; the cause is logged before the empty result
            // below.
            LogUtil.e(TAG, "readFile2String failed: " + e.getMessage());
        }
        return "";
    }
}
