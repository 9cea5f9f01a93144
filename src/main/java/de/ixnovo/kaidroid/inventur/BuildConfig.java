package de.ixnovo.kaidroid.inventur;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "de.ixnovo.kaidroid.inventur";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19676;
  public static final String VERSION_NAME = "KaiDroid Inventur 03.00-r19676";
}
