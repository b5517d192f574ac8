package com.valrabex.resipacking;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_bg = 0x7f07006c;
    public static int ic_fg = 0x7f070073;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Tema = 0x7f0e00c1;
  }
}
