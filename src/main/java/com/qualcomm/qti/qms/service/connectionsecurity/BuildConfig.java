package com.qualcomm.qti.qms.service.connectionsecurity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualcomm.qti.qms.service.connectionsecurity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 3239234;
  public static final String VERSION_NAME = "3239234";
}
