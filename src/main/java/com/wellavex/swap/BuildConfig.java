package com.wellavex.swap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellavex.swap";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidProd";
  public static final int VERSION_CODE = 2017042816;
  public static final String VERSION_NAME = "5.2.2";
  public static final String FLAVOR_environment = "prod";
  public static final String FLAVOR_mode = "android";
  public static final String URL_ACTIVATION_DOC = "https://activationdoc.app.example/";
  public static final String URL_EVENTBIT = "https://api.beacons.example/api";
  public static final String URL_EXH_PORTAL = "https://exhibitor.app.example";
  public static final String URL_WEB_SERVICE = "https://mobileservices.app.example/v520/";
}
