package com.garvobex.onesdk.domain.juyu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.garvobex.onesdk.domain.juyu";
  public static final String BUILD_TYPE = "release";
}
