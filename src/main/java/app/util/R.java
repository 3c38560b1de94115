package app.util;

public final class R {
    private R() {}

    public static final class string {
        public static final int sspatcher_check_update=0x7f0d00a4;
        public static final int sspatcher_dlg_cancel=0x7f0d00a5;
        public static final int sspatcher_dlg_confirm=0x7f0d00a6;
        public static final int sspatcher_dlg_exit=0x7f0d00a7;
        public static final int sspatcher_dlg_retry=0x7f0d00a8;
        public static final int sspatcher_dlg_update=0x7f0d00a9;
        public static final int sspatcher_fatal_dlg_title=0x7f0d00aa;
        public static final int sspatcher_fatal_failed_to_connect_to_server=0x7f0d00ab;
        public static final int sspatcher_notice_dlg_title=0x7f0d00ac;
        public static final int sspatcher_patcher_updating_now=0x7f0d00ad;

        private string() {}
    }

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature=0x7f040003;
        public static final int sspatcher_ssudid_use_external_force=0x7f040004;
        public static final int sspatcher_ssudid_use_external_under_android_m=0x7f040005;

        private bool() {}
    }

    public static final class xml {
        public static final int network_security_config=0x7f100001;

        private xml() {}
    }
}
