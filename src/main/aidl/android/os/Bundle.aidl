package android.os;

// Declares the framework's Bundle to aidl (the Debian aidl has no framework.aidl).
parcelable Bundle;
