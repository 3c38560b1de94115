package kr.co.sysavan.sscoupon;

/**
 * Asked by the coupon page before it moves on from an already-used check. Returning true means
 * the listener has handled the page itself; false lets the web view go on by whether the coupon is
 * held here.
 */
public interface AlreadyUsedListener {
	/**
	 * The next URLs are passed so that a listener returning true can load one itself.
	 */
	boolean onCheckAlreadyUsed(SSCouponWebView webView, String couponCode, String itemId,
			String yesNextUrl, String noNextUrl);
}
