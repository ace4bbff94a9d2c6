/*
 * Implements SettingDao over Room for the setting table. The constructor builds three statement
 * adapters once around the shared RoomDatabase. Each adapter pairs an SQL string with a bind()
 * that maps a Setting's fields to its ? placeholders. insert, delete and update each run one
 * adapter inside its own transaction, and findByName runs a one-row query. Every write first
 * asserts it is not inside a suspending transaction, then begins a transaction and marks it
 * successful only after the adapter returns. The transaction is ended in finally, so an exception
 * leaves the call's changes rolled back.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingDao_Impl implements SettingDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Setting> __insertionAdapterOfSetting;

    private final EntityDeletionOrUpdateAdapter<Setting> __deletionAdapterOfSetting;

    private final EntityDeletionOrUpdateAdapter<Setting> __updateAdapterOfSetting;

    // The adapters only hold SQL and bind logic; each DAO method below just chooses which one to
    // run.
    public SettingDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSetting = new EntityInsertionAdapter<Setting>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: inserting a name that already exists fails, and the transaction
                // around insert() rolls back the whole batch.
                return "INSERT OR ABORT INTO `setting` (`name`,`value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Setting value) {
                // Positions are 1-based and follow the column list (`name`,`value`); a null field
                // is bound as SQL NULL rather than as text.
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
                if (value.value == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.value);
                }
            }
        };
        this.__deletionAdapterOfSetting = new EntityDeletionOrUpdateAdapter<Setting>(__db) {
            @Override
            public String createQuery() {
                // Matches on the primary key only, so the value of the passed Setting is ignored,
                // and a name with no row deletes nothing.
                return "DELETE FROM `setting` WHERE `name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Setting value) {
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
            }
        };
        this.__updateAdapterOfSetting = new EntityDeletionOrUpdateAdapter<Setting>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: if the change breaks a constraint the statement throws, and update()
                // then never marks its transaction successful.
                return "UPDATE OR ABORT `setting` SET `name` = ?,`value` = ? WHERE `name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Setting value) {
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
                if (value.value == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.value);
                }
                // name is bound again as the WHERE key; a name with no stored row changes nothing.
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
            }
        };
    }

    @Override
    public void insert(final Setting... setting) {
        // Room's guard against running this blocking transaction from inside a suspending one.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfSetting.insert(setting);
            // Reached only when every row was written; otherwise endTransaction rolls back and the
            // exception reaches the caller.
            __db.setTransactionSuccessful();
        } finally {
            // Ends the transaction begun above whether the adapter returned or threw.
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final Setting setting) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle() reports how many rows changed, but that count is dropped here, so deleting
            // a missing name is not an error.
            __deletionAdapterOfSetting.handle(setting);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final Setting... setting) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Runs the UPDATE once per Setting in array order; an empty array changes nothing but
            // still commits an empty transaction.
            __updateAdapterOfSetting.handleMultiple(setting);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Setting findByName(final String name) {
        // IS rather than = so that a null name matches rows whose name is NULL instead of matching
        // nothing.
        final String _sql = "SELECT * FROM setting WHERE name IS ? ";
        // A pooled statement sized for one argument; it must be handed back with release() in the
        // finally below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name because SELECT * does not fix their order; a
            // missing column throws.
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final Setting _result;
            // Only the first row is read; name is the primary key, so at most one row matches, and
            // no match yields null.
            if(_cursor.moveToFirst()) {
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpValue;
                _tmpValue = _cursor.getString(_cursorIndexOfValue);
                _result = new Setting(_tmpName, _tmpValue);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the statement goes back to the pool, on every path
            // including exceptions.
            _cursor.close();
            _statement.release();
        }
    }
}
