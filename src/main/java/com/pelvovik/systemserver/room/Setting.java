/*
 * A Room entity for the key/value settings table, which SettingDao_Impl writes and reads back
 * through the two-argument constructor.
 */
package com.pelvovik.systemserver.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the key/value settings store. The name is the key, so update() and delete() match on
 * it alone.
 */
@Entity(tableName = "setting")
public class Setting {
    @PrimaryKey
    @NonNull
    public String name;
    /**
     * May be null, in which case it is stored as SQL NULL.
     */
    public String value;

    public Setting(@NonNull String name, String value) {
        this.name = name;
        this.value = value;
    }
}
