package agency.tango.android.avatarview;

public final class R {
  private R() {
  }

  public final static class attr {
    public static final int av_border_color = 0x7f04003e;
    public static final int av_border_width = 0x7f04003f;
    public static final int av_text_size_percentage = 0x7f040040;

    private attr() {
    }
  }

  public final static class color {
    public static final int av_bitmap_background_color = 0x7f06001f;
    public static final int av_default_border = 0x7f060020;

    private color() {
    }
  }

  public final static class dimen {
    public static final int av_default_border_width = 0x7f070053;
    public static final int av_default_height = 0x7f070054;
    public static final int av_default_width = 0x7f070055;

    private dimen() {
    }
  }

  public final static class string {
    public static final int app_name = 0x7f110038;

    private string() {
    }
  }

  public final static class styleable {
    public static final int AvatarView_av_border_color = 0;
    public static final int AvatarView_av_border_width = 1;
    public static final int AvatarView_av_text_size_percentage = 2;
    public static final int[] AvatarView = {0x7f04003e, 0x7f04003f, 0x7f040040};

    private styleable() {
    }
  }
}
