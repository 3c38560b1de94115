package app.promo.popup;

public final class R {

  private R() {}

  /**
   * These ids are fixed numbers, so they must match the app's generated resource ids, or the
   * lookups will load the wrong resource or fail.
   */
  public static final class string {
    public static final int app_name = 2131558447;

    private string() {}
  }
  public static final class drawable {
    public static final int popup_r = 2131165523;

    private drawable() {}
  }
}
