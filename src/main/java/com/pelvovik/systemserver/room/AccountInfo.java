/*
 * A Room row for one account; Room maps each public field to a column of the AccountInfo table.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An account, found by type and user name. data holds the account's string values (such as
 * "token") as one JSON object.
 */
@Entity
public class AccountInfo {
    /**
     * A new object keeps 0 here so that insert assigns the next id; rows read back from the table
     * carry their stored id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String type;
    public String userName;
    public String data;

    /**
     * Room also uses this constructor when it reads a row, and it sets id separately afterwards.
     */
    public AccountInfo(String type, String userName, String data) {
        this.type = type;
        this.userName = userName;
        this.data = data;
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", userName='" + userName + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
