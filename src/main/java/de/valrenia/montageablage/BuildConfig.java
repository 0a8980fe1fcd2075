package de.valrenia.montageablage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "de.valrenia.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.11";
  public static final int VERSION_CODE = 230;
}
