/*
 * Carries out the OtaUpdateInfoDao operations on the Room database given to the constructor.
 * Writes go through three helpers built once in the constructor, each with an SQL string and a
 * bind method that maps OtaUpdateInfo fields onto numbered placeholders, plus a shared statement
 * for wiping the table. Every write runs in its own transaction that commits only when no
 * exception escapes. Delete and update locate rows by packageName. The four reads each borrow a
 * pooled query, bind any argument, turn cursor rows into new OtaUpdateInfo objects and release
 * cursor and query in finally blocks. isUpdated is stored as 1 or 0 and read back as true for any
 * non-zero value.
 */
package com.pelvovik.systemserver.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OtaUpdateInfoDao_Impl implements OtaUpdateInfoDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<OtaUpdateInfo> __insertionAdapterOfOtaUpdateInfo;

    private final EntityDeletionOrUpdateAdapter<OtaUpdateInfo> __deletionAdapterOfOtaUpdateInfo;

    private final EntityDeletionOrUpdateAdapter<OtaUpdateInfo> __updateAdapterOfOtaUpdateInfo;

    // Holder for the wipe statement, handed out by acquire and taken back by release in clear.
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public OtaUpdateInfoDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOtaUpdateInfo = new EntityInsertionAdapter<OtaUpdateInfo>(__db) {
            @Override
            public String createQuery() {
                // Placeholders follow this column order, which the bind method below must match: 1
                // is packageName through 7 isUpdated. OR ABORT turns a second row with an existing
                // packageName, the primary key, into an exception.
                return "INSERT OR ABORT INTO `otaupdateinfo` (`packageName`,`filePath`,`preVersionCode`,`preVersionName`,`versionCode`,`versionName`,`isUpdated`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OtaUpdateInfo value) {
                // Each string field is checked because bindString does not take null; a null field
                // is stored as SQL NULL.
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.filePath == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.filePath);
                }
                stmt.bindLong(3, value.preVersionCode);
                if (value.preVersionName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.preVersionName);
                }
                stmt.bindLong(5, value.versionCode);
                if (value.versionName == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.versionName);
                }
                final int _tmp;
                // SQLite has no boolean type, so true is stored as 1 and false as 0;
                // getPendingUpdateInfos depends on the 0.
                _tmp = value.isUpdated ? 1 : 0;
                stmt.bindLong(7, _tmp);
            }
        };
        this.__deletionAdapterOfOtaUpdateInfo = new EntityDeletionOrUpdateAdapter<OtaUpdateInfo>(__db) {
            @Override
            public String createQuery() {
                // Only the primary key is bound, so the object's other fields have no effect on
                // which row is deleted.
                return "DELETE FROM `otaupdateinfo` WHERE `packageName` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OtaUpdateInfo value) {
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
            }
        };
        this.__updateAdapterOfOtaUpdateInfo = new EntityDeletionOrUpdateAdapter<OtaUpdateInfo>(__db) {
            @Override
            public String createQuery() {
                // Eight placeholders: the first seven set every column in insert order, the eighth
                // picks the row by packageName.
                return "UPDATE OR ABORT `otaupdateinfo` SET `packageName` = ?,`filePath` = ?,`preVersionCode` = ?,`preVersionName` = ?,`versionCode` = ?,`versionName` = ?,`isUpdated` = ? WHERE `packageName` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OtaUpdateInfo value) {
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.filePath == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.filePath);
                }
                stmt.bindLong(3, value.preVersionCode);
                if (value.preVersionName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.preVersionName);
                }
                stmt.bindLong(5, value.versionCode);
                if (value.versionName == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.versionName);
                }
                final int _tmp;
                _tmp = value.isUpdated ? 1 : 0;
                stmt.bindLong(7, _tmp);
                // The same packageName fills the match key, so an update rewrites the row with
                // that name and cannot rename it; if no row has that name nothing changes and no
                // error is raised.
                if (value.packageName == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.packageName);
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete FROM otaupdateinfo";
                return _query;
            }
        };
    }

    @Override
    public void insert(final OtaUpdateInfo... info) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // Several entities are inserted atomically: a conflict on any one throws before
        // setTransactionSuccessful, and endTransaction then rolls back those already written.
        __db.beginTransaction();
        try {
            __insertionAdapterOfOtaUpdateInfo.insert(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final OtaUpdateInfo info) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletes the single row whose packageName matches; a missing row is not an error.
            __deletionAdapterOfOtaUpdateInfo.handle(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final OtaUpdateInfo... info) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Each entity is updated in turn within this one transaction, so a failure also undoes
            // the earlier updates.
            __updateAdapterOfOtaUpdateInfo.handleMultiple(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released after it ends, inside finally, so the
        // holder gets the statement back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public List<OtaUpdateInfo> getUpdateInfos() {
        final String _sql = "SELECT * FROM otaupdateinfo";
        // Borrowed from a pool keyed by argument count, zero here; release in finally hands it
        // back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is read directly, not copied first, and the query cannot be cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved once by name; a missing column throws before any row
            // is built.
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfPreVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionCode");
            final int _cursorIndexOfPreVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionName");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
            final int _cursorIndexOfIsUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdated");
            // Sized to the row count; an empty table gives an empty list, never null.
            final List<OtaUpdateInfo> _result = new ArrayList<OtaUpdateInfo>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final OtaUpdateInfo _item;
                _item = new OtaUpdateInfo();
                // getString returns null for a NULL column, so a stored NULL comes back as null
                // rather than the field's empty default.
                _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
                _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.preVersionCode = _cursor.getLong(_cursorIndexOfPreVersionCode);
                _item.preVersionName = _cursor.getString(_cursorIndexOfPreVersionName);
                _item.versionCode = _cursor.getLong(_cursorIndexOfVersionCode);
                _item.versionName = _cursor.getString(_cursorIndexOfVersionName);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsUpdated);
                // Any non-zero integer reads as true, so a stored 1 becomes true and 0 becomes
                // false.
                _item.isUpdated = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public OtaUpdateInfo getInfoByName(final String packageName) {
        // IS works like = except that a NULL argument matches rows whose packageName is NULL
        // instead of matching nothing.
        final String _sql = "SELECT * FROM otaupdateinfo WHERE packageName IS ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Mirrors the insert binder, since bindString does not accept a null argument.
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfPreVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionCode");
            final int _cursorIndexOfPreVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionName");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
            final int _cursorIndexOfIsUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdated");
            final OtaUpdateInfo _result;
            // packageName is the primary key, so at most one row matches; none gives null.
            if(_cursor.moveToFirst()) {
                _result = new OtaUpdateInfo();
                _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
                _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
                _result.preVersionCode = _cursor.getLong(_cursorIndexOfPreVersionCode);
                _result.preVersionName = _cursor.getString(_cursorIndexOfPreVersionName);
                _result.versionCode = _cursor.getLong(_cursorIndexOfVersionCode);
                _result.versionName = _cursor.getString(_cursorIndexOfVersionName);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsUpdated);
                _result.isUpdated = _tmp != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public OtaUpdateInfo getInfoByPath(final String filePath) {
        // Same flow as getInfoByName, but the match is on filePath.
        final String _sql = "SELECT * FROM otaupdateinfo WHERE filePath IS ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (filePath == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, filePath);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfPreVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionCode");
            final int _cursorIndexOfPreVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionName");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
            final int _cursorIndexOfIsUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdated");
            final OtaUpdateInfo _result;
            // OtaUpdateInfo puts no uniqueness rule on filePath, so when several rows share a path
            // the first the cursor yields is returned; no match returns null.
            if(_cursor.moveToFirst()) {
                _result = new OtaUpdateInfo();
                _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
                _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
                _result.preVersionCode = _cursor.getLong(_cursorIndexOfPreVersionCode);
                _result.preVersionName = _cursor.getString(_cursorIndexOfPreVersionName);
                _result.versionCode = _cursor.getLong(_cursorIndexOfVersionCode);
                _result.versionName = _cursor.getString(_cursorIndexOfVersionName);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsUpdated);
                _result.isUpdated = _tmp != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<OtaUpdateInfo> getPendingUpdateInfos() {
        // Only rows whose isUpdated was stored as 0 match; a row written with true holds 1 and is
        // left out.
        final String _sql = "SELECT * FROM otaupdateinfo WHERE isUpdated IS 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfPreVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionCode");
            final int _cursorIndexOfPreVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "preVersionName");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
            final int _cursorIndexOfIsUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdated");
            // As in getUpdateInfos, no matching rows give an empty list rather than null.
            final List<OtaUpdateInfo> _result = new ArrayList<OtaUpdateInfo>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final OtaUpdateInfo _item;
                _item = new OtaUpdateInfo();
                _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
                _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.preVersionCode = _cursor.getLong(_cursorIndexOfPreVersionCode);
                _item.preVersionName = _cursor.getString(_cursorIndexOfPreVersionName);
                _item.versionCode = _cursor.getLong(_cursorIndexOfVersionCode);
                _item.versionName = _cursor.getString(_cursorIndexOfVersionName);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsUpdated);
                _item.isUpdated = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
