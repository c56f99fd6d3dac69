package com.android.library.common.billinglib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.android.library.common.billinglib";
  public static final String BUILD_TYPE = "release";
  public static final String BILLING_VERSION = "2.0.1.15";
}
