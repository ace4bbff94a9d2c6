/*
 * Carries out the MCRoomInfoDao operations against the Room database given to the constructor. The
 * constructor builds one reusable helper per write kind, each pairing an SQL string with a bind
 * method that copies msgTS and value into numbered placeholders. The write methods run those
 * helpers inside a transaction that commits only if no exception escapes. Delete and update match
 * rows by msgTS, so that column is the row identity here. The lookup borrows a pooled query, reads
 * at most one row into a new MCRoomInfo, and hands back the query and cursor in finally blocks.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MCRoomInfoDao_Impl implements MCRoomInfoDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<MCRoomInfo> __insertionAdapterOfMCRoomInfo;

    private final EntityDeletionOrUpdateAdapter<MCRoomInfo> __deletionAdapterOfMCRoomInfo;

    private final EntityDeletionOrUpdateAdapter<MCRoomInfo> __updateAdapterOfMCRoomInfo;

    private final SharedSQLiteStatement __preparedStmtOfClear;

    public MCRoomInfoDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMCRoomInfo = new EntityInsertionAdapter<MCRoomInfo>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation on this row throw, rather than replacing
                // or skipping the row.
                return "INSERT OR ABORT INTO `MCRoomInfo` (`msgTS`,`value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MCRoomInfo value) {
                stmt.bindLong(1, value.msgTS);
                // bindString does not accept null, so a missing value is stored as SQL NULL
                // instead.
                if (value.value == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.value);
                }
            }
        };
        this.__deletionAdapterOfMCRoomInfo = new EntityDeletionOrUpdateAdapter<MCRoomInfo>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MCRoomInfo` WHERE `msgTS` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MCRoomInfo value) {
                stmt.bindLong(1, value.msgTS);
            }
        };
        this.__updateAdapterOfMCRoomInfo = new EntityDeletionOrUpdateAdapter<MCRoomInfo>(__db) {
            @Override
            public String createQuery() {
                // msgTS is bound both as the new value and as the match key, so an update cannot
                // move a row to another timestamp, and an entity whose msgTS has no row changes
                // nothing.
                return "UPDATE OR ABORT `MCRoomInfo` SET `msgTS` = ?,`value` = ? WHERE `msgTS` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MCRoomInfo value) {
                stmt.bindLong(1, value.msgTS);
                if (value.value == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.value);
                }
                stmt.bindLong(3, value.msgTS);
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete FROM MCRoomInfo";
                return _query;
            }
        };
    }

    @Override
    public void insert(final MCRoomInfo... info) {
        __db.assertNotSuspendingTransaction();
        // All entities in the array are written in one transaction: if any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every row back; an empty
        // array commits nothing.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMCRoomInfo.insert(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final MCRoomInfo info) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfMCRoomInfo.handle(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final MCRoomInfo... info) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the update statement once per entity, all inside this
            // transaction.
            __updateAdapterOfMCRoomInfo.handleMultiple(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        // The statement is borrowed from a shared holder and must be handed back; release follows
        // endTransaction in finally, so it happens even when the delete throws.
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
    public MCRoomInfo findByTs(final long ts) {
        final String _sql = "SELECT * FROM MCRoomInfo WHERE msgTS IS ? ";
        // The query comes from a pool keyed by placeholder count, one here, and release in finally
        // returns it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ts);
        __db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Throws if the result lacks either column, before any row is read.
            final int _cursorIndexOfMsgTS = CursorUtil.getColumnIndexOrThrow(_cursor, "msgTS");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final MCRoomInfo _result;
            // Only the first row is used; no match yields null rather than an empty object.
            if(_cursor.moveToFirst()) {
                _result = new MCRoomInfo();
                _result.msgTS = _cursor.getLong(_cursorIndexOfMsgTS);
                _result.value = _cursor.getString(_cursorIndexOfValue);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
