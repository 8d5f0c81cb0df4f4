package com.dranevio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dranevio.removebackground";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "replaceBackground";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.2.2";
  public static final String FLAVOR_api = "background";
  public static final String FLAVOR_functionality = "replace";
  public static final int FEATURE_NUMBER = 0;
  public static final String NETWORK_FLAVOR = "removebg";
}
