/*
 * A Room entity holding one string value per row, keyed by msgTS.
 */
package com.pelvovik.systemserver.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class MCRoomInfo {
    @PrimaryKey
    public long msgTS;
    public String value;
}
