package app.promo.build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.example.bodlebookiapstory_kr_android_googlemarket";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10200;
  public static final String VERSION_NAME = "102";
}
