/*
 * Declares the operations on the otaupdateinfo table: batch insert and update that abort on a
 * constraint conflict, single delete, full wipe, and lookups of all rows, one row by package name
 * or file path, and the rows not yet marked as updated.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface OtaUpdateInfoDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(OtaUpdateInfo... info);
    @Delete
    void delete(OtaUpdateInfo info);
    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(OtaUpdateInfo... info);
    @Query("Delete FROM otaupdateinfo")
    void clear();
    @Query("SELECT * FROM otaupdateinfo")
    List<OtaUpdateInfo> getUpdateInfos();
    @Query("SELECT * FROM otaupdateinfo WHERE packageName IS :packageName ")
    OtaUpdateInfo getInfoByName(String packageName);
    @Query("SELECT * FROM otaupdateinfo WHERE filePath IS :filePath ")
    OtaUpdateInfo getInfoByPath(String filePath);
    @Query("SELECT * FROM otaupdateinfo WHERE isUpdated IS 0")
    List<OtaUpdateInfo> getPendingUpdateInfos();
}
