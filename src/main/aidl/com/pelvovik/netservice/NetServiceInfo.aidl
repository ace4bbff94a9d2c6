package com.pelvovik.netservice;

parcelable NetServiceInfo;
