package com.pelvovik.netservice;

import android.os.Bundle;

interface INetServiceManager {
    // bundle: String "name", int "protocol", IBinder "binder" (an INetService).
    int registerNetService(in Bundle bundle);
}
