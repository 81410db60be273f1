package com.app.iptvpro;

/** What Gradle would generate for the release build: the flags that the app's code reads. */
public final class BuildConfig {
  private BuildConfig() {}

  public static final boolean DEBUG = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
