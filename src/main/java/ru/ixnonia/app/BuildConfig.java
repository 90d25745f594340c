package ru.ixnonia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "ru.ixnonia.app";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 100;

  public static final String VERSION_NAME = "1.2.79";

  // Fields from build type: debug
  /**
   * Включает проверку обновлений APK.
   */
  public static final boolean ENABLE_APK_UPDATER = true;
}
