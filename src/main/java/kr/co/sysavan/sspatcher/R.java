package kr.co.sysavan.sspatcher;

/**
 * 리소스 아이디 지정.
 *
 */
public final class R {
	/**
	 * Holds constant resource ids only; not instantiable.
	 */
	private R() {
	}
	
	/**
	 * These values must match the ids generated for the app's resources; if the resources are
	 * regenerated with different ids, lookups return the wrong strings or fail.
	 */
	public static final class string {
		private string(){}
		
		public final static int sspatcher_check_update = 2131558564;
		public final static int sspatcher_dlg_cancel = 2131558565;
		public final static int sspatcher_dlg_confirm = 2131558566;
		public final static int sspatcher_dlg_exit = 2131558567;
		public final static int sspatcher_dlg_retry = 2131558568;
		public final static int sspatcher_dlg_update = 2131558569;
		public final static int sspatcher_fatal_dlg_title = 2131558570;
		public final static int sspatcher_fatal_failed_to_connect_to_server = 2131558571;
		public final static int sspatcher_notice_dlg_title = 2131558572;
		public final static int sspatcher_patcher_updating_now = 2131558573;
	}
	
	public static final class bool {
		private bool(){}
		
		/**
		 * Boolean resource ids under the same matching rule as the string ids.
		 */
		public static final int sspatcher_ssipdp_use_check_signature = 2130968579;
		public static final int sspatcher_ssudid_use_external_force = 2130968580;
		public static final int sspatcher_ssudid_use_external_under_android_m = 2130968581;
	}
	
	public static final class xml {
		private xml(){}
		
		public static final int network_security_config = 2131755009;
	}
}
