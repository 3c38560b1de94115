package app.promo.popup;

public final class PopupResources {

  private PopupResources() {}

  /**
   * These ids are fixed numbers, so they must match the app's generated resource ids, or the
   * lookups will load the wrong resource or fail.
   */
  public static final class StringResources {
    public static final int app_name = 2131558447;

    private StringResources() {}
  }
  public static final class DrawableResources {
    public static final int popup_r = 2131165523;

    private DrawableResources() {}
  }
}
