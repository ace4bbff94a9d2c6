package android.hardware.usb;

// Declares the framework's UsbDevice to aidl (the Debian aidl has no framework.aidl).
parcelable UsbDevice;
