package com.pelvovik.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /**
     * Each read call allocates a fresh 512 KiB buffer.
     */
    private static int sBufferSize = 512 * 1024;

    /**
     * Method for getting raw resource file. The file should be put in the
     * /res/raw folder.
     *
     * @param context The context.
     * @param resId   The resource identifier to be retrieved.
     * @return Return the file.
     */
    public static String get(Context context, int resId) {
        // read closes the stream after a successful read.
        return read(context.getResources().openRawResource(resId));
    }

    /**
     * Method for getting a file through the com.pelvovik.xr content provider.
     *
     * @param context The context.
     * @param path    The path of a file, relative to the provider's root.
     * @return Return the file, or null if it could not be opened.
     */
    public static String get(Context context, String path) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://com.pelvovik.xr/" + path);
            // Returns null when the provider gives no descriptor or opening fails. A read error
            // after opening yields "" instead.
            AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                Log.e("StreamUtils", "openAssetFileDescriptor " + path + " failed!!");
                return null;
            }
            return read(fd.createInputStream());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String read(InputStream in) {
        return read(in, "utf-8");
    }

    public static String read(InputStream in, String encoding) {
        try {
            ByteArrayOutputStream outPut = new ByteArrayOutputStream();
            byte[] buffer = new byte[sBufferSize];
            int len;
            while ((len = in.read(buffer, 0, sBufferSize)) != -1) {
                outPut.write(buffer, 0, len);
            }
            byte[] data = outPut.toByteArray();
            in.close();
            outPut.close();
            // An empty encoding decodes with the platform default charset. An unknown name throws
            // UnsupportedEncodingException, which is an IOException, so "" is returned.
            return TextUtils.isEmpty(encoding) ? new String(data) : new String(data, encoding);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
