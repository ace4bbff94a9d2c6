/*
 * Shared integer result codes: zero means success, and one through six name distinct failure or
 * cancel outcomes.
 */
package com.pelvovik.systemserver.manager;

public class IPErrorCode {
    public static final int SUCCESS = 0;
    public static final int NO_NEW_VERSION = 1;
    public static final int INVALID_NETWORK = 2;
    public static final int IO_EXCEPTION = 3;
    public static final int OUT_OF_SPACE = 4;
    public static final int INVALID_UPDATE_FILE = 5;
    public static final int CANCELED = 6;
}
