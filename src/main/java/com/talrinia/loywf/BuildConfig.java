package com.talrinia.loywf;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrinia.loywf";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12021;
  public static final String VERSION_NAME = "1.2.21";

    public static final String OAK = "YOUR_APP_KEY";
    public static final String UTSVersion = "46323133394636";

}
