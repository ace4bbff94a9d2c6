/*
 * Holds the database name and schema version as constants.
 */
package com.pelvovik.systemserver.config;

public class DBConfig {
    public static final String DB_NAME = "iris-core-db";
    public static final int DB_VERSION = 12;
}
