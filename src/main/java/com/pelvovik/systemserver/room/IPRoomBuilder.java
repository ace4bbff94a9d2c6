/*
 * A process-wide holder of the single IPRoomDatabase. The nested Holder class delays the build
 * until the first getInstance call and makes it happen only once, so Utils.setApplication must
 * already have run by then.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Room;

import com.pelvovik.systemserver.config.DBConfig;
import com.pelvovik.utils.Utils;

/**
 * Builds the database once, with the application context from Utils.getApp(). Main-thread
 * queries are allowed because IPSettings.put is reached from broadcast receivers.
 */
public class IPRoomBuilder {
    private final IPRoomDatabase mRoomInstance;

    private static class Holder {
        private static final IPRoomBuilder INSTANCE = new IPRoomBuilder();
    }

    public static IPRoomBuilder getInstance() {
        return Holder.INSTANCE;
    }

    private IPRoomBuilder() {
        // The database is named by DBConfig.DB_NAME. Room builds the object here but opens the
        // file only on first use.
        mRoomInstance = Room.databaseBuilder(Utils.getApp(), IPRoomDatabase.class, DBConfig.DB_NAME)
                .allowMainThreadQueries()
                .build();
    }

    public IPRoomDatabase getRoomInstance() {
        return mRoomInstance;
    }
}
