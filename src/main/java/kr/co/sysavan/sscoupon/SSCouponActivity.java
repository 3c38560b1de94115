/*
 * Shows a coupon web view set up from the JSON string in the intent's "config" extra, and finishes
 * itself when the view reports that it has closed.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSCouponActivity extends Activity {
	SSCouponWebView webView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layouts.sscoupon_dlg);
        
        CouponRequestParams req = new CouponRequestParams();
        // Missing or bad JSON is only logged, so the web view is still set up with whatever the
        // request holds.
        try {
        	req.putJsonParams(new JSONObject(getIntent().getStringExtra("config")));
        }catch(Exception e) {
        	Log.e("sscoupon", "", e);
        }
        
        webView = findViewById(ResourceIds.Ids.coupon_webview);
        webView.setup(req, new SSCouponWebView.CouponCallback() {
			
			@Override
			public void setBackEnabled(boolean backEnabled) {
			}
			
			@Override
			public void onClose() {
				SSCouponActivity.this.finish();
			}
		});
    }


}
