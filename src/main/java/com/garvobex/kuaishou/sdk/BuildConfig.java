package com.garvobex.kuaishou.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.garvobex.kuaishou.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String BT_KUAISHOU_SDK_VERSION = "1.0.15";
}
