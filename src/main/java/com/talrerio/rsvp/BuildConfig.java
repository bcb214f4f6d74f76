package com.talrerio.rsvp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrerio.rsvp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodFlavor";
  public static final int VERSION_CODE = 189;
  public static final String VERSION_NAME = "2.25.35";
  public static final String BASE_URL = "https://l.api-host.example/api/v1/";
  public static final String NEW_BASE_URL = "https://goapi.api-host.example/api/v1/";
}
