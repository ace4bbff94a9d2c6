/*
 * Handles a numbered command with a map of arguments and returns a result map.
 */
package com.pelvovik.systemserver.manager;

import java.util.Map;

public interface IBusEventHandler {
    public Map handleEvent(int command, Map data);
}
