/*
 * The Room query contract for the AccountInfo table: lookup by type and name, a full listing, and
 * insert, delete and update of rows. The lookup compares with IS rather than =, so a null argument
 * matches rows whose column is NULL.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AccountInfoDao {
    /**
     * Returns null when no account has this type and name; only the first matching row is read.
     */
    @Query("SELECT * FROM AccountInfo WHERE type IS :type AND userName IS :userName")
    AccountInfo getByTypeAndName(String type, String userName);
    @Insert
    void insert(AccountInfo... info);
    @Delete
    void delete(AccountInfo info);
    @Query("SELECT * FROM AccountInfo")
    List<AccountInfo> getAllAccounts();
    /**
     * The row is matched by id, and every column of that row is overwritten.
     */
    @Update
    void updateAppInfo(AccountInfo info);
}
