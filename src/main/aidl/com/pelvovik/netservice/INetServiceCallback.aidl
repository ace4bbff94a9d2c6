package com.pelvovik.netservice;

import android.os.Bundle;

interface INetServiceCallback {
    // "event" = "onEventCallback", "netserviceinfo", "error", "eventType", "pin".
    void onEvent(in Bundle bundle);
}
