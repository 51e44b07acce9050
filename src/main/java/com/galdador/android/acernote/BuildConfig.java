package com.galdador.android.acernote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdador.android.acernote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EZNote";
  public static final int VERSION_CODE = 1143030;
  public static final String VERSION_NAME = "1.14.3030";
}
