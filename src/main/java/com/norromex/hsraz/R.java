package com.norromex.hsraz;

/**
 * Wrapper class for the resources.
 */
public final class R {
  private R() {}

  /**
   * Contains color references.
   */
  public static final class color {
    public static final int black=0x7f04001e;
    public static final int gray=0x7f04002f;
    public static final int purple_200=0x7f040048;
    public static final int purple_500=0x7f040049;
    public static final int purple_700=0x7f04004a;
    public static final int tab_bar=0x7f040057;
    public static final int tab_color=0x7f040058;
    public static final int tab_light_color=0x7f040059;
    public static final int teal_200=0x7f04005a;
    public static final int teal_700=0x7f04005b;
    public static final int white=0x7f04005e;

    private color() {}
  }

  /**
   * Contains drawable references.
   */
  public static final class drawable {
    public static final int ic_launcher_background=0x7f060055;
    public static final int ic_launcher_foreground=0x7f060056;
    public static final int ic_loading=0x7f060057;
    public static final int no_network=0x7f060058;
    public static final int shape4=0x7f060065;

    private drawable() {}
  }

  /**
   * Contains id references.
   */
  public static final class id {
    public static final int fm_web_view=0x7f070038;
    public static final int main_view=0x7f070049;
    public static final int no_netWork_iv=0x7f07004e;
    public static final int no_netWork_tv=0x7f07004f;
    public static final int no_netWork_view=0x7f070050;
    public static final int request_permissions_continue=0x7f07005a;

    private id() {}
  }

  /**
   * Contains layout references.
   */
  public static final class layout {
    public static final int activity_main=0x7f09001c;
    public static final int fm_web=0x7f09001d;
    public static final int popup_request_permissions=0x7f090024;

    private layout() {}
  }

  /**
   * Contains mipmap references.
   */
  public static final class mipmap {
    public static final int ic_launcher=0x7f0a0000;
    public static final int ic_launcher_round=0x7f0a0001;
    public static final int logo=0x7f0a0002;

    private mipmap() {}
  }

  /**
   * Contains string references.
   */
  public static final class string {
    public static final int app_name=0x7f0b0027;

    private string() {}
  }

  /**
   * Contains style references.
   */
  public static final class style {
    public static final int Theme_Hsraz=0x7f0c0108;

    private style() {}
  }

  /**
   * Contains xml references.
   */
  public static final class xml {
    public static final int backup_rules=0x7f0e0000;
    public static final int data_extraction_rules=0x7f0e0001;
    public static final int file_paths=0x7f0e0002;

    private xml() {}
  }
}
