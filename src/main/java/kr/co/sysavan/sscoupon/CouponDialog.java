/*
 * Shows the coupon web page in a fullscreen translucent dialog and reports when it closes.
 * onCreate hosts an SSCouponWebView whose callback can close the dialog or switch the back key on
 * and off. Every dismissal, whether from the page, the back key or elsewhere, reaches onDismiss,
 * which tells the request's listener.
 */
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class CouponDialog extends Dialog implements DialogInterface.OnDismissListener {
	/**
	 * Handler() binds to the Looper of the thread that loads this class, so close() runs dismiss()
	 * on that thread.
	 */
	private static Handler handler = new Handler();

	SSCouponWebView webView = null;
	CouponRequestParams config = null;
	
	boolean backEnabled = true;

	public CouponDialog(Context context, CouponRequestParams config) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOnDismissListener(this);
		this.config = config;
	}

	public void close() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.Layouts.sscoupon_dlg);

		webView = findViewById(ResourceIds.Ids.coupon_webview);
		webView.setup(config, new SSCouponWebView.CouponCallback() {
			@Override
			public void onClose() {
				close();
			}
			@Override
			public void setBackEnabled(boolean enabled) {
				backEnabled = enabled;
			}
		});
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (config != null) {
			CouponWebListener listener = config.listener;
			if(listener != null)
				listener.onClose();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed even while the page has disabled it, so pressing back then does
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backEnabled)
				close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
