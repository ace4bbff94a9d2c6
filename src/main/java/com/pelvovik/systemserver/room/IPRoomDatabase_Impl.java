/*
 * The concrete Room database for the setting, otaupdateinfo and AccountInfo tables.
 * createOpenHelper supplies the steps Room runs on the file: create every table when the file is
 * new, check each existing table against its expected columns, and drop all tables for a
 * destructive migration. The three DAOs are built lazily and cached once per database object.
 * createInvalidationTracker names the same three tables, so observers are told about writes to
 * them.
 */
package com.pelvovik.systemserver.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IPRoomDatabase_Impl extends IPRoomDatabase {
    // volatile lets the double-checked getters below hand a fully built DAO to other threads.
    private volatile SettingDao _settingDao;

    private volatile OtaUpdateInfoDao _otaUpdateInfoDao;

    private volatile AccountInfoDao _accountInfoDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The identity strings passed at the end must equal the one that createAllTables writes
        // into room_master_table, or an existing file will not open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(12) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The column names, types, NOT NULL flags and keys here must agree with
                // onValidateSchema below, or the next open of this file fails validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `setting` (`name` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`name`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `otaupdateinfo` (`packageName` TEXT NOT NULL, `filePath` TEXT, `preVersionCode` INTEGER NOT NULL, `preVersionName` TEXT, `versionCode` INTEGER NOT NULL, `versionName` TEXT, `isUpdated` INTEGER NOT NULL, PRIMARY KEY(`packageName`))");
                // AUTOINCREMENT keeps ids from being reused after rows are deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AccountInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `userName` TEXT, `data` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE keeps a single row here, whatever the table held before.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e64e91f62c777043fb996f0205c14bcc')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `setting`");
                _db.execSQL("DROP TABLE IF EXISTS `otaupdateinfo`");
                _db.execSQL("DROP TABLE IF EXISTS `AccountInfo`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        // Each registered callback is told that the tables were dropped and their
                        // data wiped.
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database handle and the invalidation tracker are set up before the user
                // callbacks run, so those callbacks find a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each table read back from the file must match its entity, or opening fails.
                final HashMap<String, TableInfo.Column> _columnsSetting = new HashMap<String, TableInfo.Column>(2);
                // The arguments are: column name, SQL type, not-null flag, primary-key position (1
                // for the key, 0 otherwise) and default value (none).
                _columnsSetting.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSetting.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoSetting = new TableInfo("setting", _columnsSetting, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // TableInfo.read reads the table's real structure from the file so the two
                // descriptions can be compared.
                final TableInfo _existingSetting = TableInfo.read(_db, "setting");
                // Tables are checked in order. The first mismatch is returned with both
                // descriptions, and later tables are not checked.
                if (! _infoSetting.equals(_existingSetting)) {
                    return new RoomOpenHelper.ValidationResult(false, "setting(com.pelvovik.systemserver.room.Setting).\n"
                            + " Expected:\n" + _infoSetting + "\n"
                            + " Found:\n" + _existingSetting);
                }
                final HashMap<String, TableInfo.Column> _columnsOtaupdateinfo = new HashMap<String, TableInfo.Column>(7);
                _columnsOtaupdateinfo.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOtaupdateinfo.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The int columns are INTEGER with not-null set to true, matching the NOT NULL in
                // createAllTables.
                _columnsOtaupdateinfo.put("preVersionCode", new TableInfo.Column("preVersionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOtaupdateinfo.put("preVersionName", new TableInfo.Column("preVersionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOtaupdateinfo.put("versionCode", new TableInfo.Column("versionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOtaupdateinfo.put("versionName", new TableInfo.Column("versionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOtaupdateinfo.put("isUpdated", new TableInfo.Column("isUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoOtaupdateinfo = new TableInfo("otaupdateinfo", _columnsOtaupdateinfo, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingOtaupdateinfo = TableInfo.read(_db, "otaupdateinfo");
                if (! _infoOtaupdateinfo.equals(_existingOtaupdateinfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "otaupdateinfo(com.pelvovik.systemserver.room.OtaUpdateInfo).\n"
                            + " Expected:\n" + _infoOtaupdateinfo + "\n"
                            + " Found:\n" + _existingOtaupdateinfo);
                }
                final HashMap<String, TableInfo.Column> _columnsAccountInfo = new HashMap<String, TableInfo.Column>(4);
                // id is primary-key position 1 and not null; AUTOINCREMENT itself is not part of
                // this comparison.
                _columnsAccountInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccountInfo.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccountInfo.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccountInfo.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoAccountInfo = new TableInfo("AccountInfo", _columnsAccountInfo, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingAccountInfo = TableInfo.read(_db, "AccountInfo");
                if (! _infoAccountInfo.equals(_existingAccountInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "AccountInfo(com.pelvovik.systemserver.room.AccountInfo).\n"
                            + " Expected:\n" + _infoAccountInfo + "\n"
                            + " Found:\n" + _existingAccountInfo);
                }
                // All three tables matched, so the file is accepted.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e64e91f62c777043fb996f0205c14bcc", "e64e91f62c777043fb996f0205c14bcc");
        // The file name comes from the builder's configuration, which IPRoomBuilder sets to
        // DBConfig.DB_NAME.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        // The factory carried in config creates the actual SQLite helper, and the callback above
        // is attached to it.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables or views, so only writes to these three tables reach
        // observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "setting", "otaupdateinfo", "AccountInfo");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes commit together or not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `setting`");
            _db.execSQL("DELETE FROM `otaupdateinfo`");
            _db.execSQL("DELETE FROM `AccountInfo`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint runs after the transaction ends. VACUUM cannot run inside a
            // transaction, so it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public SettingDao getSettingDao() {
        // Once the DAO is built, this path returns it without locking. The lock only guards the
        // first creation, so one DAO instance is shared.
        if (_settingDao != null) {
            return _settingDao;
        } else {
            synchronized(this) {
                if(_settingDao == null) {
                    _settingDao = new SettingDao_Impl(this);
                }
                return _settingDao;
            }
        }
    }

    @Override
    public OtaUpdateInfoDao getOtaUpdateInfoDao() {
        if (_otaUpdateInfoDao != null) {
            return _otaUpdateInfoDao;
        } else {
            synchronized(this) {
                if(_otaUpdateInfoDao == null) {
                    _otaUpdateInfoDao = new OtaUpdateInfoDao_Impl(this);
                }
                return _otaUpdateInfoDao;
            }
        }
    }

    @Override
    public AccountInfoDao accountInfoDao() {
        if (_accountInfoDao != null) {
            return _accountInfoDao;
        } else {
            synchronized(this) {
                if(_accountInfoDao == null) {
                    _accountInfoDao = new AccountInfoDao_Impl(this);
                }
                return _accountInfoDao;
            }
        }
    }
}
