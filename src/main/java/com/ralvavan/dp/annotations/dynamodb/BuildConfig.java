package com.ralvavan.dp.annotations.dynamodb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvavan.dp.annotations.dynamodb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "4.8.3";
  public static final String BRANCH = "bugfix/AN-4076_fix_SDK_sample_chinese_customer";
  public static final String COMMIT = "7af7e0a48a48a02a127cb9a62862df3439515274";
  public static final String COMMIT_SHORT = "7af7e0a48a";
}
