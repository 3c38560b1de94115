/*
 * Holds fixed integer resource ids, grouped in nested classes by resource kind. In the shown code,
 * Layouts supplies the layouts passed to setContentView and View.inflate. Ids supplies the views
 * looked up with findViewById: the WebView, the loading and failure overlays, and the OK and retry
 * buttons. The private constructors keep each holder class from being instantiated.
 */
package kr.co.sysavan.sscoupon;

public final class ResourceIds {

    private ResourceIds() {}

    public static final class Drawables {
        private Drawables() {}

        public static final int sscoupon_true_false = 0x7f020002;

    }

    /**
     * findViewById returns null for an id that is not in the inflated layout, so each value here
     * must name a view of the layout it is looked up in.
     */
    public static final class Ids {
        private Ids() {}

        public static final int btn_ok = 0x7f08003f;
        public static final int btn_retry = 0x7f080044;
        public static final int btn_test = 0x7f080045;
        public static final int cb_overviewmode = 0x7f08004d;
        public static final int cb_overwriteuseragent = 0x7f08004e;
        public static final int coupon_webview = 0x7f08005d;
        public static final int et_app_id = 0x7f08006a;
        public static final int et_coupon_code = 0x7f08006b;
        public static final int et_device_id = 0x7f08006c;
        public static final int et_partner = 0x7f08006d;
        public static final int et_url = 0x7f08006e;
        public static final int rl_loading_failed = 0x7f08010d;
        public static final int rl_loading_now = 0x7f08010e;
        public static final int spin_view = 0x7f08013b;
        public static final int wv_main = 0x7f08017d;

    }

    /**
     * sscoupon_dlg becomes the CouponDialog content, and sscoupon_webview is inflated by each
     * SSCouponWebView.
     */
    public static final class Layouts {
        private Layouts() {}

        public static final int sscoupon_dlg = 0x7f0a005d;
        public static final int sscoupon_error_connection = 0x7f0a005e;
        public static final int sscoupon_test_activity = 0x7f0a005f;
        public static final int sscoupon_webview = 0x7f0a0060;

    }

    public static final class Misc {
        private Misc() {}

        public static final int sscoupon_btn_ok = 0x7f070189;
        public static final int sscoupon_btn_retry = 0x7f07018a;
        public static final int sscoupon_check_connection = 0x7f07018b;
        public static final int sscoupon_frame = 0x7f07018c;
        public static final int sscoupon_title = 0x7f07018d;
        public static final int sscoupon_title_text = 0x7f07018e;

    }

    public static final class Flags {
        private Flags() {}

        public static final int sspatcher_ssipdp_use_check_signature = 0x7f040003;
        public static final int sspatcher_ssudid_use_external_force = 0x7f040004;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040005;

    }

    public static final class Xml {
        private Xml() {}

        public static final int network_security_config = 0x7f100001;

    }

    /**
     * These are plain int ids, not text; a lookup such as Context.getString turns one into its
     * string.
     */
    public static final class Strings {
        private Strings() {}

        public static final int sscoupon_app_name = 0x7f0d0091;
        public static final int sspatcher_check_update = 0x7f0d00a4;
        public static final int sspatcher_dlg_cancel = 0x7f0d00a5;
        public static final int sspatcher_dlg_confirm = 0x7f0d00a6;
        public static final int sspatcher_dlg_exit = 0x7f0d00a7;
        public static final int sspatcher_dlg_retry = 0x7f0d00a8;
        public static final int sspatcher_dlg_update = 0x7f0d00a9;
        public static final int sspatcher_fatal_dlg_title = 0x7f0d00aa;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f0d00ab;
        public static final int sspatcher_notice_dlg_title = 0x7f0d00ac;
        public static final int sspatcher_patcher_updating_now = 0x7f0d00ad;

    }
}
