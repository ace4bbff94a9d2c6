/*
 * Holds one user's name, password, home directory and login state, set once in the constructor and
 * read only through getters. State uses XR_USER_STATE_LOGGED_IN (0) or XR_USER_STATE_LOGGED_OUT
 * (1). USER_STATE is a marker annotation with source retention only, so nothing checks the value
 * at run time.
 */
package com.pelvovik.systemserver.manager.user;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IPUserInfo {
    public static final int XR_USER_STATE_LOGGED_IN = 0;
    public static final int XR_USER_STATE_LOGGED_OUT = 1;
    @Retention(RetentionPolicy.SOURCE)
    public @interface USER_STATE {}

    private String name;
    private String pwd;
    private String homedir;
    private int state;

    public IPUserInfo(String name, String pwd, String homedir, int state) {
        this.name = name;
        this.pwd = pwd;
        this.homedir = homedir;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public int getState() {
        return state;
    }

    public String getHomedir() {
        return homedir;
    }
}
