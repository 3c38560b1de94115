package app.promo.moreapps;

/**
 * Only the application id is meaningful; -1 and the empty string mean no version is set.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.example.ssmoreapps";
  @Deprecated
  public static final String APPLICATION_ID_LEGACY = "kr.co.example.ssmoreapps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
