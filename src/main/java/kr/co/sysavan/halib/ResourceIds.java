/*
 * Holds the library's integer resource identifiers in the layout of an Android generated R class,
 * with one nested holder per resource type. Each holder has a private constructor, so it serves
 * only as a namespace for constants. The styleable arrays list attribute ids, and the matching int
 * constants are positions within those arrays, used to read values from a TypedArray obtained with
 * the array.
 */
package kr.co.sysavan.halib;

public final class ResourceIds {

  /**
   * Private, so the class is never instantiated and only its constants are used.
   */
  private ResourceIds() {
  }

  /**
   * Ids of XML resources, referenced by constant instead of by name.
   */
  public static final class xml {
    private xml() {
    }

    public static final int network_security_config = 2131755009;
  }

  public static final class styleable {
    private styleable() {
    }

    /**
     * Each array's index constants below cover every position: SSImageView and SSImgProgressBar
     * have eight entries (0 to 7) and SSTintState has four (0 to 3).
     */
    public static final int[] SSImageView;
    public static final int SSImageView_android_adjustViewBounds;
    public static final int SSImageView_android_baselineAlignBottom;
    public static final int SSImageView_android_cropToPadding;
    public static final int SSImageView_android_maxHeight;
    public static final int SSImageView_android_maxWidth;
    public static final int SSImageView_android_scaleType;
    public static final int SSImageView_android_src;
    public static final int SSImageView_android_tint;
    public static final int[] SSImgProgressBar;
    public static final int SSImgProgressBar_android_max;
    public static final int SSImgProgressBar_android_progress;
    public static final int SSImgProgressBar_progressDrawable_el;
    public static final int SSImgProgressBar_progressDrawable_em;
    public static final int SSImgProgressBar_progressDrawable_er;
    public static final int SSImgProgressBar_progressDrawable_fl;
    public static final int SSImgProgressBar_progressDrawable_fm;
    public static final int SSImgProgressBar_progressDrawable_fr;
    public static final int[] SSTintState;
    public static final int SSTintState_tintDisabled;
    public static final int SSTintState_tintNormal;
    public static final int SSTintState_tintSelected;
    public static final int SSTintState_tintTouch;

    static {
      SSImageView_android_adjustViewBounds = 2;
      SSImageView_android_baselineAlignBottom = 6;
      SSImageView_android_cropToPadding = 7;
      SSImageView_android_maxHeight = 4;
      SSImageView_android_maxWidth = 3;
      SSImageView_android_scaleType = 1;
      SSImageView_android_src = 0;
      SSImageView_android_tint = 5;
      SSImgProgressBar_android_max = 0;
      SSImgProgressBar_android_progress = 1;
      SSImgProgressBar_progressDrawable_el = 2;
      SSImgProgressBar_progressDrawable_em = 3;
      SSImgProgressBar_progressDrawable_er = 4;
      SSImgProgressBar_progressDrawable_fl = 5;
      SSImgProgressBar_progressDrawable_fm = 6;
      SSImgProgressBar_progressDrawable_fr = 7;
      SSTintState_tintDisabled = 0;
      SSTintState_tintNormal = 1;
      SSTintState_tintSelected = 2;
      SSTintState_tintTouch = 3;
      SSImageView = new int[]{16843033, 16843037, 16843038, 16843039, 16843040, 16843041, 16843042, 16843043};
      // Positions 2 to 7 hold the same values as attr.progressDrawable_el through
      // progressDrawable_fr, matching the index constants 2 to 7.
      SSImgProgressBar = new int[]{16843062, 16843063, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297,
          2130903298};
      // Positions 0 to 3 hold the same values as attr.tintDisabled, tintNormal, tintSelected and
      // tintTouch, matching the SSTintState_ index constants.
      SSTintState = new int[]{2130903358, 2130903360, 2130903361, 2130903362};
    }
  }

  /**
   * String resource ids, read through Resources.getString.
   */
  public static final class string {
    private string() {
    }

    public static final int sspatcher_check_update = 2131558564;
    public static final int sspatcher_dlg_cancel = 2131558565;
    public static final int sspatcher_dlg_confirm = 2131558566;
    public static final int sspatcher_dlg_exit = 2131558567;
    public static final int sspatcher_dlg_retry = 2131558568;
    public static final int sspatcher_dlg_update = 2131558569;
    public static final int sspatcher_fatal_dlg_title = 2131558570;
    public static final int sspatcher_fatal_failed_to_connect_to_server = 2131558571;
    public static final int sspatcher_notice_dlg_title = 2131558572;
    public static final int sspatcher_patcher_updating_now = 2131558573;
  }

  /**
   * Boolean resource ids, read through Resources.getBoolean.
   */
  public static final class bool {
    private bool() {
    }

    public static final int sspatcher_ssipdp_use_check_signature = 2130968579;
    public static final int sspatcher_ssudid_use_external_force = 2130968580;
    public static final int sspatcher_ssudid_use_external_under_android_m = 2130968581;
  }

  /**
   * Attribute ids; these same values appear as entries in the styleable arrays above.
   */
  public static final class attr {
    private attr() {
    }

    public static final int progressDrawable_el = 2130903293;
    public static final int progressDrawable_em = 2130903294;
    public static final int progressDrawable_er = 2130903295;
    public static final int progressDrawable_fl = 2130903296;
    public static final int progressDrawable_fm = 2130903297;
    public static final int progressDrawable_fr = 2130903298;
    public static final int tintDisabled = 2130903358;
    public static final int tintNormal = 2130903360;
    public static final int tintSelected = 2130903361;
    public static final int tintTouch = 2130903362;
  }
}
