/*
 * Creates image, audio or video files for native callers and returns a raw file descriptor that
 * the caller then owns. On Android 10 and later, the file is inserted through MediaStore and
 * opened for writing. The calling thread then blocks until the main thread resolves the file's
 * path into a descriptor-to-path map, which getPathFromFd reads. On earlier versions, the file is
 * created directly under a fixed sdcard directory and no path is recorded. Zero is returned when
 * no descriptor could be produced. requestRefreshAlbum asks the media scanner to index an existing
 * file.
 */
package com.pelvovik.systemserver.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvovik.systemserver.service.IrisService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IPMediaStoreManager {

    private static final String TAG = "IPMediaStoreManager";

    /**
     * Relative-path prefixes; index 0 is used for images and index 1 for videos when the file name
     * has a subdirectory.
     */
    public static final String[] DEFAULT_MEDIAS_PATH = new String[]{
            Environment.DIRECTORY_PICTURES + "/",
            Environment.DIRECTORY_MOVIES + "/",

    };
    public static final String IMAGE_BASE_PATH = "/sdcard/" + Environment.DIRECTORY_PICTURES + "/";
    public static final String MOVIE_BASE_PATH = "/sdcard/" + Environment.DIRECTORY_MOVIES + "/";
    public static final String AUDIO_BASE_PATH = "/sdcard/Audios/";

    private static volatile IPMediaStoreManager sManager;
    /**
     * Written on the main thread and read by inserting and querying threads, hence a concurrent
     * map.
     */
    private final Map<Integer, String> mPathMap = new ConcurrentHashMap<>();
    /**
     * Monitor used for the wait and notify handshake between insertFile2MediaStore and its
     * main-thread task.
     */
    private final Object mLock = new Object();
    private final Object mRefreshLock = new Object();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static IPMediaStoreManager getInstance() {
        if (sManager == null) {
            synchronized (IPMediaStoreManager.class) {
                if (sManager == null) {
                    sManager = new IPMediaStoreManager();
                }
            }
        }
        return sManager;
    }

    public int insertImage(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insertFile2MediaStore(fileName, 0);
        } else {
            try {
                File imagePath = new File(IMAGE_BASE_PATH + fileName);
                // An existing file is reused rather than replaced.
                if (imagePath.exists() || imagePath.createNewFile()) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(imagePath, ParcelFileDescriptor.MODE_READ_WRITE);
                    // detachFd hands the descriptor number to the caller, who must close it; the
                    // ParcelFileDescriptor no longer owns it.
                    return pfd.detachFd();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int insertAudio(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insertFile2MediaStore(fileName, 1);
        } else {
            try {
                File audioPath = new File(AUDIO_BASE_PATH + fileName);
                if (audioPath.exists() || audioPath.createNewFile()) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(audioPath, ParcelFileDescriptor.MODE_READ_WRITE);
                    return pfd.detachFd();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int insertVideo(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insertFile2MediaStore(fileName, 2);
        } else {
            try {
                File videoPath = new File(MOVIE_BASE_PATH + fileName);
                if (videoPath.exists() || videoPath.createNewFile()) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(videoPath, ParcelFileDescriptor.MODE_READ_WRITE);
                    return pfd.detachFd();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return 0;
    }

    /**
     * type 0 inserts an image, 1 an audio file, and any other value a video.
     */
    private int insertFile2MediaStore(String fileName, int type) {
        ContentResolver contentResolver = IrisService.getAppContext().getContentResolver();
        Uri contentUri = null;
        if (type == 0) {
            contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else if (type == 1) {
            contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        ContentValues values = new ContentValues();
        Uri uri = null;
        String[] fileInfo = null;
        // For example, "trip/a.jpg" with type 0 gives RELATIVE_PATH "Pictures/trip" and display
        // name "a.jpg". Audio never gets a subdirectory, and a slash at index 0 does not count, so
        // such names are used whole.
        int index = fileName.lastIndexOf("/");
        if (index > 0 && type != 1) {
            fileInfo = new String[2];
            fileInfo[0] = fileName.substring(0, index);
            fileInfo[1] = fileName.substring(index + 1);
            if (type == 0) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, DEFAULT_MEDIAS_PATH[0] + fileInfo[0]);
            } else {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, DEFAULT_MEDIAS_PATH[1] + fileInfo[0]);
            }
            // The display-name column is shared by all media types, so the Images constant also
            // serves for video.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileInfo[1]);
        } else {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        }
        uri = contentResolver.insert(contentUri, values);
        int nativeFd = 0;
        try {
            // Opened in write mode and detached, so ownership of the descriptor passes to the
            // caller.
            nativeFd = contentResolver.openFileDescriptor(uri, "w").detachFd();
            final Uri finalUri = uri;
            final int finalNativeFd = nativeFd;
            // A descriptor number comes again once an earlier insert's descriptor was closed: its
            // old path is dropped, so the wait below is for this file's path.
            mPathMap.remove(nativeFd);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        // Runs on the main thread; the notify wakes the inserting thread waiting
                        // below.
                        mPathMap.put(finalNativeFd, uri2Path(finalUri));
                        mLock.notifyAll();
                    }
                }
            });
            // Wait until the main thread has resolved the file path for this descriptor.
            synchronized (mLock) {
                // Checked first because the main thread may already have stored the path. Waiting
                // then would miss the notify. Checked again after each wake, since every waiting
                // insert is woken when any one path is stored.
                while (!mPathMap.containsKey(nativeFd)) {
                    mLock.wait();
                }
            }
            return nativeFd;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "insertFile2MediaStore: " + e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Broadcasts a scan request for the uri, then reads the DATA column of the first row of a
     * query run synchronously on the calling thread.
     */
    private String uri2Path(Uri uri) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(uri);
        IrisService.getAppContext().sendBroadcast(scanIntent);
        CursorLoader cursorLoader = new CursorLoader(IrisService.getAppContext());
        cursorLoader.setUri(uri);
        Cursor cursor = cursorLoader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        return path;
    }

    /**
     * Returns null for a descriptor whose path is not recorded, including every descriptor created
     * on versions before Android 10.
     */
    public String getPathFromFd(int fd) {
        return mPathMap.get(fd);
    }

    /**
     * Returns -1 if the file does not exist. Otherwise it returns 0 right away, and the scan
     * broadcast is posted to the main thread to run later.
     */
    public int requestRefreshAlbum(String path) {
        int ret = 0;
        File file = new File(path);
        if (!file.exists()) {
            ret = -1;
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    refreshIntent.setData(Uri.fromFile(file));
                    IrisService.getAppContext().sendBroadcast(refreshIntent);
                }
            });
        }
        return ret;
    }
}
