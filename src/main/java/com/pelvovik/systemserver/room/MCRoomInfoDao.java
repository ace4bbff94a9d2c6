/*
 * Declares the database operations on MCRoomInfo rows: insert, delete and update entities, wipe
 * the table, and fetch the row whose msgTS matches a timestamp.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface MCRoomInfoDao {

    @Insert
    void insert(MCRoomInfo... info);
    @Delete
    void delete(MCRoomInfo info);
    @Update
    void update(MCRoomInfo... info);
    @Query("Delete FROM MCRoomInfo")
    void clear();
    @Query("SELECT * FROM MCRoomInfo WHERE msgTS IS :ts ")
    MCRoomInfo findByTs(long ts);
}
