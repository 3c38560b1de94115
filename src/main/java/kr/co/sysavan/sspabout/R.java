package kr.co.sysavan.sspabout;

public final class R {
    private R() {}

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature = 0x7f040003;
        public static final int sspatcher_ssudid_use_external_force = 0x7f040004;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040005;

        private bool() {}
    }
    public static final class drawable {
        public static final int about_bottom_bar = 0x7f070054;
        public static final int about_bottom_bar_port = 0x7f070055;
        public static final int about_btn_back = 0x7f070056;
        public static final int about_btn_back_normal = 0x7f070057;
        public static final int about_btn_close = 0x7f070058;
        public static final int about_btn_close_new = 0x7f070059;
        public static final int about_btn_faq_normal = 0x7f07005a;
        public static final int about_btn_faq_port_normal = 0x7f07005b;
        public static final int about_btn_faq_port_press = 0x7f07005c;
        public static final int about_btn_faq_press = 0x7f07005d;
        public static final int about_btn_notice = 0x7f07005e;
        public static final int about_btn_notice_normal = 0x7f07005f;
        public static final int about_btn_notice_port = 0x7f070060;
        public static final int about_btn_notice_port_normal = 0x7f070061;
        public static final int about_btn_notice_port_press = 0x7f070062;
        public static final int about_btn_notice_press = 0x7f070063;
        public static final int about_btn_recommend = 0x7f070064;
        public static final int about_btn_recommend_normal = 0x7f070065;
        public static final int about_btn_recommend_port = 0x7f070066;
        public static final int about_btn_recommend_port_normal = 0x7f070067;
        public static final int about_btn_recommend_port_press = 0x7f070068;
        public static final int about_btn_recommend_press = 0x7f070069;
        public static final int about_btn_smartbooks = 0x7f07006a;
        public static final int about_btn_smartbooks_normal = 0x7f07006b;
        public static final int about_btn_smartbooks_port = 0x7f07006c;
        public static final int about_btn_smartbooks_port_normal = 0x7f07006d;
        public static final int about_btn_smartbooks_port_press = 0x7f07006e;
        public static final int about_btn_smartbooks_press = 0x7f07006f;
        public static final int about_btn_ssbooks = 0x7f070070;
        public static final int about_btn_ssbooks_normal = 0x7f070071;
        public static final int about_btn_ssbooks_port = 0x7f070072;
        public static final int about_btn_ssbooks_port_normal = 0x7f070073;
        public static final int about_btn_ssbooks_port_press = 0x7f070074;
        public static final int about_btn_ssbooks_press = 0x7f070075;
        public static final int about_btn_staff = 0x7f070076;
        public static final int about_btn_staff_normal = 0x7f070077;
        public static final int about_btn_staff_port = 0x7f070078;
        public static final int about_btn_staff_port_normal = 0x7f070079;
        public static final int about_btn_staff_port_press = 0x7f07007a;
        public static final int about_btn_staff_press = 0x7f07007b;
        public static final int about_title_bar = 0x7f07007c;
        public static final int about_title_bar_new = 0x7f07007d;
        public static final int about_title_help = 0x7f07007e;
        public static final int about_title_notice = 0x7f07007f;
        public static final int about_title_notice_en = 0x7f070080;
        public static final int about_title_notice_ko = 0x7f070081;
        public static final int about_title_privacy_en = 0x7f070082;
        public static final int about_title_privacy_ko = 0x7f070083;
        public static final int about_title_recommend = 0x7f070084;
        public static final int about_title_smartbooks = 0x7f070085;
        public static final int about_title_ssbooks = 0x7f070086;
        public static final int about_title_staff = 0x7f070087;
        public static final int about_title_terms_en = 0x7f070088;
        public static final int about_title_terms_ko = 0x7f070089;
        public static final int about_title_to_parent = 0x7f07008a;

        private drawable() {}
    }
    public static final class id {
        public static final int about_bottom_layout = 0x7f080006;
        public static final int about_btn_back = 0x7f080007;
        public static final int about_btn_notice = 0x7f080008;
        public static final int about_btn_smartbooks = 0x7f080009;
        public static final int about_btn_ssbooks = 0x7f08000a;
        public static final int about_btn_staff = 0x7f08000b;
        public static final int about_inc_bottom_layout = 0x7f08000c;
        public static final int about_inc_bottom_layout_port = 0x7f08000d;
        public static final int about_root_layout = 0x7f08000e;
        public static final int about_title = 0x7f08000f;
        public static final int about_title_bar = 0x7f080010;
        public static final int about_top_layout = 0x7f080011;
        public static final int about_web = 0x7f080012;

        private id() {}
    }
    public static final class layout {
        public static final int about = 0x7f0a001c;
        public static final int about_bottom = 0x7f0a001d;
        public static final int about_bottom_port = 0x7f0a001e;
        public static final int about_parent = 0x7f0a001f;

        private layout() {}
    }
    public static final class string {
        public static final int connection_failed = 0x7f0d004a;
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

        private string() {}
    }
    public static final class xml {
        public static final int network_security_config = 0x7f100001;

        private xml() {}
    }
}
