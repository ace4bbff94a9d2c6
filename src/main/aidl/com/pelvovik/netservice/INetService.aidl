package com.pelvovik.netservice;

import android.os.Bundle;

interface INetService {
    // request "command": registerCallback (+ "callback"), connect / disconnect (+ "netserviceinfo"),
    // confirmPin (+ "pin"), startScan, stopScan. The reply carries int "ret".
    Bundle handleCommand(in Bundle request);
}
