/*
 * Receives progress, completion and error notices from a zip operation.
 */
package com.pelvovik.utils;

public interface IZipProgressCallback {
    void onProgress(int percent);

    void onDone();

    void onError(String errorInfo);
}
