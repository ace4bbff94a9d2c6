package com.pelvovik.iriscoreservice.binderpool;

import android.view.Surface;

interface ILayerManager {
    Surface createLayerSurface(int left, int top, int right, int bottom);

    void destroyLayer(in Surface surface);
}
