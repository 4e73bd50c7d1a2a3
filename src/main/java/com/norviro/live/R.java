package com.norviro.live;

public final class R {
  public static final class style     { public static final int T = 0x7f040000; }
  public static final class drawable  { public static final int banner = 0x7f020000; }
  public static final class mipmap    { public static final int ic_launcher = 0x7f030001; public static final int ic_fg = 0x7f030000; }
  public static final class color     { public static final int ic_bg = 0x7f010000; }
}
