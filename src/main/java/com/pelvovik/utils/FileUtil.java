/*
 * Removes a file or a whole directory tree, given either a path or a File.
 */
package com.pelvovik.utils;

import java.io.File;

public class FileUtil {

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    /**
     * Deletes a file, or a directory with everything below it. Returns false if something was
     * left behind.
     */
    public static boolean delete(File file) {
        // listFiles is null for a plain file or an unreadable directory, so those go straight to
        // the delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
