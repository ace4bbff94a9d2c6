/*
 * Declares insert, delete and update of Setting rows, plus a lookup of the setting row whose name
 * matches the argument, with NULL matching NULL.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface SettingDao {
    @Insert
    void insert(Setting... setting);
    @Delete
    void delete(Setting setting);
    @Update
    void update(Setting... setting);
    @Query("SELECT * FROM setting WHERE name IS :name ")
    Setting findByName(String name);
}
