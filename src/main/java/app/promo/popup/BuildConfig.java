package app.promo.popup;

/**
 * The same value appears as both the current and the deprecated legacy id, so either name resolves
 * the same way.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.example.pinkfongpopup";
  @Deprecated
  public static final String APPLICATION_ID_LEGACY = "kr.co.example.pinkfongpopup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  /**
   * A version code of -1 and an empty version name mean this module carries no version of its own.
   */
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
