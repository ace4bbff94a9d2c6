package com.pelvovik.androidhelper;

import android.os.Bundle;

interface IAndroidHelperCallback {
    Bundle onCallback(String method, in Bundle params);
}
