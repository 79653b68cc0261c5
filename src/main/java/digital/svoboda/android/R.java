package digital.svoboda.android;

public final class R {
  public static final class string {
    public static int app_name = 2131296259;

    public static int vpn_interruption_title = 2131296357;

    public static int vpn_interruption_direct = 2131296356;

    public static int vpn_interruption_blocked = 2131296355;

    private string() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131361792;

    private style() {}
  }

  public static final class color {
    public static int icon_background = 2130837508;

    private color() {}
  }

  private R() {}
}
