package com.raldeto.juxingpuke;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.raldeto.juxingpuke";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "publish";

  public static final int VERSION_CODE = 303;

  public static final String VERSION_NAME = "2026.1.22";
}
