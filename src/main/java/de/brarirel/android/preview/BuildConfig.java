package de.brarirel.android.preview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.brarirel.android.preview.v005";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.2.4";
  public static final int BRARIREL_RELEASE = 38;
  public static final String TMDB_API_KEY = "";
}
