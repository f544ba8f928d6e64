package com.telsalor.proxy.lite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telsalor.proxy.lite";
  public static final String BUILD_TYPE = "release";
  public static final String BUILT_IN_INVITE_CODE = "";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.4.0";
}
