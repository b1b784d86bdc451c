package com.fenviren.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenviren.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "1.1.10";
}
