/*
 * Room's implementation of AccountInfoDao over the shared RoomDatabase. Writes go through three
 * statement adapters built once in the constructor, and each write runs in its own transaction.
 * Reads bind their arguments into a pooled query, walk the cursor and build AccountInfo objects by
 * hand. The SQL column order, the bind indices and the AccountInfo table must all stay in step.
 */
package com.pelvovik.systemserver.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountInfoDao_Impl implements AccountInfoDao {
    // The shared database handle; every method here checks state, opens transactions and runs
    // queries through it.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AccountInfo> __insertionAdapterOfAccountInfo;

    private final EntityDeletionOrUpdateAdapter<AccountInfo> __deletionAdapterOfAccountInfo;

    private final EntityDeletionOrUpdateAdapter<AccountInfo> __updateAdapterOfAccountInfo;

    public AccountInfoDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The insert adapter binds id first and then the three nullable strings, in the column
        // order of its SQL.
        this.__insertionAdapterOfAccountInfo = new EntityInsertionAdapter<AccountInfo>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0): an object whose id is still 0 gets the next generated id.
                return "INSERT OR ABORT INTO `AccountInfo` (`id`,`type`,`userName`,`data`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AccountInfo value) {
                // id is bound every time; being an int it can never be null here.
                stmt.bindLong(1, value.id);
                // A null field must go through bindNull, because binding a null string is
                // rejected.
                if (value.type == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.type);
                }
                if (value.userName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.userName);
                }
                if (value.data == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.data);
                }
            }
        };
        this.__deletionAdapterOfAccountInfo = new EntityDeletionOrUpdateAdapter<AccountInfo>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by id alone, so the object must come from a query.
                return "DELETE FROM `AccountInfo` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AccountInfo value) {
                stmt.bindLong(1, value.id);
            }
        };
        // The update adapter takes five parameters: the new values go in 1 to 4, and the id for
        // the WHERE clause goes in 5.
        this.__updateAdapterOfAccountInfo = new EntityDeletionOrUpdateAdapter<AccountInfo>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: if a constraint fails, this statement aborts and throws.
                return "UPDATE OR ABORT `AccountInfo` SET `id` = ?,`type` = ?,`userName` = ?,`data` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AccountInfo value) {
                stmt.bindLong(1, value.id);
                if (value.type == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.type);
                }
                if (value.userName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.userName);
                }
                if (value.data == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.data);
                }
                // Parameters 1 and 5 come from the same field, so id itself never changes. An
                // object whose id has no row updates nothing and raises no error.
                stmt.bindLong(5, value.id);
            }
        };
    }

    @Override
    public void insert(final AccountInfo... info) {
        // This is Room's guard against running these blocking calls inside a suspending
        // transaction.
        __db.assertNotSuspendingTransaction();
        // All objects in one call share a transaction. If any insert throws,
        // setTransactionSuccessful is never reached and every row from that call is rolled back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAccountInfo.insert(info);
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction in finally always pairs with beginTransaction. It commits only when
            // setTransactionSuccessful has run.
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final AccountInfo info) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // An id with no matching row is not an error; nothing is deleted.
            __deletionAdapterOfAccountInfo.handle(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateAppInfo(final AccountInfo info) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfAccountInfo.handle(info);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public AccountInfo getByTypeAndName(final String type, final String userName) {
        final String _sql = "SELECT * FROM AccountInfo WHERE type IS ? AND userName IS ?";
        // The query takes two parameters. The statement is borrowed from a pool and must be
        // released, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // Indices are 1-based and follow the order of the ? marks in the SQL.
        int _argIndex = 1;
        if (type == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, type);
        }
        _argIndex = 2;
        if (userName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userName);
        }
        __db.assertNotSuspendingTransaction();
        // false means the cursor is used directly rather than copied first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indices are looked up once by name, so the column order of SELECT * does not
            // matter; a missing column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final AccountInfo _result;
            // Only the first row is read. The table has no unique constraint on type and userName,
            // so any further matches are ignored.
            if(_cursor.moveToFirst()) {
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                final String _tmpUserName;
                _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                final String _tmpData;
                _tmpData = _cursor.getString(_cursorIndexOfData);
                _result = new AccountInfo(_tmpType, _tmpUserName, _tmpData);
                // id is not a constructor argument, so it is set after the object is built.
                _result.id = _cursor.getInt(_cursorIndexOfId);
            } else {
                // When no row matches, the result is null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to the pool on every path, including
            // when an exception is thrown.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AccountInfo> getAllAccounts() {
        final String _sql = "SELECT * FROM AccountInfo";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // The list capacity comes from the row count. An empty table gives an empty list,
            // never null.
            final List<AccountInfo> _result = new ArrayList<AccountInfo>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while(_cursor.moveToNext()) {
                final AccountInfo _item;
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                final String _tmpUserName;
                _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                final String _tmpData;
                _tmpData = _cursor.getString(_cursorIndexOfData);
                _item = new AccountInfo(_tmpType, _tmpUserName, _tmpData);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
