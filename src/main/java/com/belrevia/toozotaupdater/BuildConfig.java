package com.belrevia.toozotaupdater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrevia.bto.toozotaupdater";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 230000305;
  public static final String VERSION_NAME = "0.3.5-220324";
}
