/*
 * Routes JSON-encoded bus messages between native code and Java handlers, keyed by bus type. In
 * the incoming direction, send parses the message into a map and passes it to the handler
 * registered for that bus type. It then returns the handler's result map as JSON. In the outgoing
 * direction, notifyCallback serializes a map and passes it to NativeUtil along with the sender
 * pointer stored by registerCallbackListener. Until that pointer is set, outgoing notifications
 * are silently dropped. Both directions add an "allkeys" entry listing each key followed by ";",
 * so keys a and b give "a;b;" in map iteration order.
 */
package com.pelvovik.systemserver.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class IPBusManager {
    private static final String TAG = "IPBusManager";

    private static volatile IPBusManager sManager;
    private final Gson mGson = new Gson();
    /**
     * Holds one handler per bus type; registering the same type again replaces the earlier
     * handler.
     */
    private Map<String, IBusEventHandler> mHandlers = new HashMap<>();
    /**
     * Native sender pointer; zero means no listener is registered.
     */
    private final AtomicLong mCallerPtr = new AtomicLong(0);

    public static IPBusManager getInstance() {
        if (sManager == null) {
            synchronized (IPBusManager.class) {
                if (sManager == null) {
                    sManager = new IPBusManager();
                }
            }
        }
        return sManager;
    }

    public int registerCallbackListener(long sender) {
        LogUtil.i(TAG, "registerCallbackListener " + sender);
        this.mCallerPtr.set(sender);
        return 0;
    }

    public int registerEventHandler(String busType, IBusEventHandler handler) {
        if (TextUtils.isEmpty(busType) || handler == null) {
            return -1;
        }
        mHandlers.put(busType, handler);
        return 0;
    }

    public String send(String busType, int evt, String msg) {
        Map<String, Object> param = mGson.fromJson(msg, Map.class);
        Map<String, Object> result = null;
        IBusEventHandler handler = mHandlers.get(busType);
        if (handler != null) {
            result = handler.handleEvent(evt, param);
        }
        // A missing handler and a handler that returns null are treated alike, so the reply is
        // then {"allkeys":""}.
        if (result == null) {
            result = new HashMap<>();
        }
        StringBuilder allKeys = new StringBuilder();
        for (String key : result.keySet()) {
            allKeys.append(key).append(";");
        }
        // Keys are collected before this put, so "allkeys" never lists itself, and it overwrites
        // any "allkeys" entry the handler returned.
        result.put("allkeys", allKeys.toString());
        return mGson.toJson(result);
    }

    public void notifyCallback(String busType, int event, Map<String, Object> param) {
        if (this.mCallerPtr.get() == 0) {
            return;
        }
        String paramJson = "";
        // A null or empty map is sent as an empty string rather than "{}". A non-empty map is
        // modified in place by the put below.
        if (param != null && param.size() > 0) {
            StringBuilder allKeys = new StringBuilder();
            for (String key : param.keySet()) {
                allKeys.append(key).append(";");
            }
            param.put("allkeys", allKeys.toString());
            paramJson = mGson.toJson(param);
        }
        NativeUtil.nativeCallBusFunction(mCallerPtr.get(), busType, event, paramJson);
    }

}
