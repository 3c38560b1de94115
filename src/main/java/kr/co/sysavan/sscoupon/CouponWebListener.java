/*
 * Callbacks by which a coupon web view reports closing, coupon info or an error code, and the
 * ERROR_ constants give those codes; the info and error callbacks also pass an overview string.
 */
package kr.co.sysavan.sscoupon;

public interface CouponWebListener {
	public static final String ERROR_INVALID_COUPON = "error_invalidcoupon";
	public static final String ERROR_EXPIRED = "error_expired";
	public static final String ERROR_COUNT_ZERO = "error_count0";
	public static final String ERROR_ALREADY_USED = "error_alreadyused ";

	void onClose();

	boolean onCouponInfo(SSCouponWebView getterWebView,
			CouponManager.Coupon coupon, String overview);

	boolean onCouponError(SSCouponWebView getterWebView, String errorCode,
			String overview);
}
