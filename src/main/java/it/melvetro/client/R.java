package it.melvetro.client;

public final class R {

  private R() {}

  public static final class color {
    public static int melvetro_blue = 0x7f010000;
    public static int melvetro_navy = 0x7f010001;

    private color() {}
  }

  public static final class drawable {
    public static int ic_melvetro_background = 0x7f020000;
    public static int ic_melvetro_badge = 0x7f020001;
    public static int ic_melvetro_foreground = 0x7f020002;
    public static int ic_melvetro_notification = 0x7f020003;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_melvetro = 0x7f030000;
    public static int ic_melvetro_round = 0x7f030001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f040000;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f050000;

    private style() {}
  }
}
