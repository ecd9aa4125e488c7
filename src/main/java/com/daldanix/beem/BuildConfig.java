package com.daldanix.beem;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.daldanix.beem.ppg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ppg";
  public static final int VERSION_CODE = 30303016;
  public static final String VERSION_NAME = "3.3.3";
  public static final long TIMESTAMP = 1613482682496L;
}
