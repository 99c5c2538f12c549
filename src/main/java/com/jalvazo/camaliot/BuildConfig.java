package com.jalvazo.camaliot;

/**
 * Automatic generated file, do not change
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvazo.camaliot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.5.9.8";
}
