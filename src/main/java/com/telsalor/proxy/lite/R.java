package com.telsalor.proxy.lite;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f010000;

    private color() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;
    public static int ic_launcher_foreground = 0x7f020001;
    public static int ic_launcher_round = 0x7f020002;

    private mipmap() {
    }
  }
}
