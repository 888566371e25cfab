package com.britetia.csmlib;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.britetia.csmlib";
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "debug";
}
