package android.view;

// Declares the framework's Surface to aidl (the Debian aidl has no framework.aidl).
parcelable Surface;
