package agency.tango.android.avatarviewpicasso;

public final class R {
  private R() {
  }

  public final static class attr {
    public static final int av_border_color = 2130968638;
    public static final int av_border_width = 2130968639;
    public static final int av_text_size_percentage = 2130968640;

    private attr() {
    }
  }

  public final static class color {
    public static final int av_bitmap_background_color = 2131099679;
    public static final int av_default_border = 2131099680;

    private color() {
    }
  }

  public final static class dimen {
    public static final int av_default_border_width = 2131165267;
    public static final int av_default_height = 2131165268;
    public static final int av_default_width = 2131165269;

    private dimen() {
    }
  }

  public final static class string {
    public static final int app_name = 2131820600;

    private string() {
    }
  }

  public final static class styleable {
    public static final int[] AvatarView = { R.attr.av_border_color, R.attr.av_border_width, R.attr.av_text_size_percentage };
    public static final int AvatarView_av_border_color = 0;
    public static final int AvatarView_av_border_width = 1;
    public static final int AvatarView_av_text_size_percentage = 2;

    private styleable() {
    }
  }
}
