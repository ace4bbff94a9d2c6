/*
 * Reads a whole stream into a String, from a raw resource or from a content URI, through one
 * shared read path that buffers all bytes before decoding them.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * 512 KiB chunk size; each read call allocates a fresh buffer of this size.
     */
    private static final int sBufferSize = 512*1024;

    /**
     * An unknown id makes openRawResource throw Resources.NotFoundException, which is not caught
     * here.
     */
    public static String get(Context context, int id){
        InputStream inputStream = context.getResources().openRawResource(id);
        return StreamUtils.read(inputStream);
    }

    /**
     * The path goes after the fixed authority "com.pelvovik.xr". Returns null when the file can't
     * be opened or read.
     */
    public static String get(Context context, String path) {
        try {
            Uri uri = Uri.parse("content://" + "com.pelvovik.xr" + "/" + path);
            AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            InputStream inputStream = fileDescriptor.createInputStream();
            // Read errors never reach the catch blocks below: read handles them itself and returns
            // an empty string.
            return StreamUtils.read(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String read(InputStream inputStream) {
        return read(inputStream, "utf-8");
    }


    public static String read(final InputStream is, String charsetName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[sBufferSize];
            int size = 0;
            // read returns -1 only at end of stream, so the loop copies every chunk, whatever its
            // size, into baos.
            while ((size = is.read(buffer, 0, sBufferSize)) != -1) {
                baos.write(buffer, 0, size);
            }
            byte[] data = baos.toByteArray();
            // read closes the stream it was given, so callers must not reuse it afterwards.
            is.close();
            baos.close();
            // A null or empty charset name falls back to the platform default charset.
            if(TextUtils.isEmpty(charsetName)) {
                return new String(data);
            }else {
                return new String(data, charsetName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
