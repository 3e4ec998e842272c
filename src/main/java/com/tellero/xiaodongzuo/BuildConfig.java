package com.tellero.xiaodongzuo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.tellero.xiaodongzuo.cn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defualt";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
