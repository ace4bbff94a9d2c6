package com.pelvovik.iriscoreservice.binderpool;

// Only held as a field type (XREncodeUtil); no method is called.
interface IScreenCapture {
}
