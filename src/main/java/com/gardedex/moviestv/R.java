package com.gardedex.moviestv;

public final class R {
  public static final class drawable {
    public static int ic_launcher_background=0x7f050057;
    public static int renewal_qr=0x7f050065;
    public static int tflix_logo_ring=0x7f050066;
    public static int tukz_logo=0x7f050067;
    public static int whatsapp_green=0x7f050068;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;
    public static int ic_launcher_foreground=0x7f0a0001;
    public static int ic_launcher_round=0x7f0a0002;
    private mipmap() {}
  }

  public static final class raw {
    public static int ui_confirm=0x7f0c0000;
    public static int ui_navigate=0x7f0c0001;
    private raw() {}
  }

  public static final class xml {
    public static int tflix_update_paths=0x7f100000;
    private xml() {}
  }

  private R() {}
}
