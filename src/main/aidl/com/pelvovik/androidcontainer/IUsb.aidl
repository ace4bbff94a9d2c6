package com.pelvovik.androidcontainer;

import android.hardware.usb.UsbDevice;

interface IUsb {
    ParcelFileDescriptor getFileDiscription(in UsbDevice device);
}
