package rentavex;

/**
 * The view library's resource names, pointing at the app's generated R (ru.ixrevia.petnet.R),
 * where aapt places the library's layouts, ids and attributes.
 */
public final class R
{
  public static final class Id
  {
    public static final int title = ru.ixrevia.petnet.R.id.title;
    public static final int seekbar = ru.ixrevia.petnet.R.id.seekbar;
    public static final int value = ru.ixrevia.petnet.R.id.value;
  }

  public static final class Layout
  {
    public static final int v_titled_seekbar = ru.ixrevia.petnet.R.layout.v_titled_seekbar;
  }

  public static final class Styleable
  {
    public static final int[] FlowLayout = ru.ixrevia.petnet.R.styleable.FlowLayout;
    public static final int FlowLayout_android_orientation = ru.ixrevia.petnet.R.styleable.FlowLayout_android_orientation;
    public static final int FlowLayout_debugDraw = ru.ixrevia.petnet.R.styleable.FlowLayout_debugDraw;
    public static final int FlowLayout_weightDefault = ru.ixrevia.petnet.R.styleable.FlowLayout_weightDefault;
    public static final int FlowLayout_android_gravity = ru.ixrevia.petnet.R.styleable.FlowLayout_android_gravity;
    public static final int FlowLayout_layoutDirection = ru.ixrevia.petnet.R.styleable.FlowLayout_layoutDirection;
  }
}
