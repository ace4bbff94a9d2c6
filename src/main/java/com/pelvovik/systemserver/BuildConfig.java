package com.pelvovik.systemserver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvovik.systemserver";
  public static final String BUILD_TYPE = "release";
  public static final String PROJECT_TYPE = "space-2.2";
  public static final String VENDOR_TYPE = "xjmz";
}
