package app.promo.moreapps;

public final class R {

  private R() {}

  public static final class string {
    public static final int app_jump_message = 2131558446;
    public static final int connection_failed = 2131558474;

    private string() {}
  }
  public static final class layout {
    public static final int more_apps = 2131361848;

    private layout() {}
  }
  public static final class id {
    public static final int iv_back = 2131230870;
    public static final int iv_close = 2131230873;
    public static final int pb_spin = 2131230962;
    public static final int rl_main = 2131230991;
    public static final int rl_navigate = 2131231000;
    public static final int wv_main = 2131231101;

    private id() {}
  }
  public static final class drawable {
    public static final int ssmoreapp_back = 2131165583;
    public static final int ssmoreapp_close = 2131165584;
    public static final int ssmoreapp_top = 2131165585;
    public static final int ssmoreapp_top_moreapp = 2131165586;

    private drawable() {}
  }
}
