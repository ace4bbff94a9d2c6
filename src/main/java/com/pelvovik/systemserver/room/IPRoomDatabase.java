/*
 * Room's declaration of the database: its three entity tables and one DAO getter for each. Callers
 * reach the single instance through IPRoomBuilder.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.pelvovik.systemserver.config.DBConfig;

@Database(entities = {Setting.class, OtaUpdateInfo.class, AccountInfo.class},
        version = DBConfig.DB_VERSION, exportSchema = false)
public abstract class IPRoomDatabase extends RoomDatabase {
    public abstract SettingDao getSettingDao();

    public abstract OtaUpdateInfoDao getOtaUpdateInfoDao();

    public abstract AccountInfoDao accountInfoDao();
}
