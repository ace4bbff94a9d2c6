/*
 * Keeps rows only in memory for the life of this provider instance and answers queries by scanning
 * them; unlike Android's media provider, it supports no selection, sort order, delete, update or
 * MIME type.
 */
package standin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Android's media provider (another app, authority "media"), which Robolectric does
 * not register: an insert into an images, audio or video collection creates the file under the
 * external storage folder (RELATIVE_PATH, by default Pictures/, Music/ or Movies/, plus
 * DISPLAY_NAME) and keeps the row; openFile opens that file; query answers the rows of a
 * collection, one row by id, or every row through the files collection, with _data and size.
 */
public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.SIZE};
    private final Map<Long, ContentValues> mRows = new TreeMap<>();
    private long mNextId = 1;

    /** Registers this provider for MediaStore's authority. */
    public static void install(Application app) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.packageName = "com.android.providers.media";
        info.name = MediaProvider.class.getName();
        info.exported = true;
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The media type of a collection URI (content://media/VOLUME/images|audio|video|file/...). */
    private static int mediaType(Uri uri) {
        switch (uri.getPathSegments().get(1)) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int type = mediaType(uri);
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relative == null) {
            relative = type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? Environment.DIRECTORY_MUSIC
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_DOWNLOADS;
        }
        relative = relative.endsWith("/") ? relative : relative + "/";
        File file = new File(Environment.getExternalStorageDirectory(),
                relative + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        long id = mNextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        mRows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    /** Selection and sort order are not supported. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Android's media provider filters and sorts by these arguments; this one throws instead
        // of ignoring them.
        if (selection != null || sortOrder != null) {
            throw new UnsupportedOperationException("selection and sort order: " + selection + " " + sortOrder);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        int type = mediaType(uri);
        boolean byId = uri.getLastPathSegment().matches("\\d+");
        for (ContentValues row : mRows.values()) {
            boolean inCollection = type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                    || row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE) == type;
            if (inCollection && (!byId || row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri))) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = columns[i].equals(MediaStore.MediaColumns.SIZE)
                            ? new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() : row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Android's media provider answers a MIME type for media URIs; this one always answers
        // null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }
}
