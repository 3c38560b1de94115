package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

public class SSCouponWebView extends RelativeLayout {
	public static String TAG = "sscoupon";

	public interface CouponCallback {
		public void onClose();
		public void setBackEnabled(boolean backEnabled);
	}

	/**
	 * Bound to the Looper of the thread that loads the class; register handling and load_url
	 * navigations are posted to it.
	 */
	private static Handler mainHandler = new Handler();

	private WebView webView = null;
	private RelativeLayout loadingFailView = null;
	/**
	 * True from a load request until the page finishes or fails; onPageFinished hides the failure
	 * overlay only while this is set.
	 */
	private boolean loadingNow = false;

	private HashMap<String, String> extraHeaders = new HashMap<String, String>();
	/**
	 * Set when a load asked to clear history; history is cleared once more when that page
	 * finishes.
	 */
	private boolean clearHistoryOnLoad = false;
	private ProgressDialog progressDialog = null;
	private CouponCallback callback = null;
	private CouponWebListener couponListener = null;
	private AlreadyUsedListener checkListener = null;


	/**
	 * Pairs arguments as key, value: toMap("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
	 * IllegalStateException, and a repeated key keeps its last value.
	 */
	public static Map<Object, Object> toMap(Object... params) {

		if (params.length % 2 != 0)
			throw new IllegalStateException("parameter count must be even!");

		Map<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return map;
	}

	/**
	 * Keys are cast to String; the first entry that fails ends the loop, and the entries added so
	 * far are returned.
	 */
	public static JSONObject mapToJson(Map<?, ?> map) {
		JSONObject object = new JSONObject();
		try {
			for (Map.Entry<?, ?> item : map.entrySet()) {
				object.put((String) item.getKey(), item.getValue());
			}
		} catch (Exception e) {
			Logger.debug("Utils", "error makeJSonObjectFromMap");
		}
		return object;
	}

	public static boolean isBlank(String src) {
		if (src == null)
			return true;

		src = src.trim();
		if (src.length() == 0)
			return true;

		return false;
	}

	/**
	 * Sends a HEAD request on the calling thread; returns true only for HTTP 200, and false for
	 * any other code or any exception.
	 */
	public static boolean checkUrlAvailable(String urlStr) {
		boolean check = false;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			check = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
			connection.disconnect();
		} catch (Exception ignore) {
		}
		return check;
	}

	/**
	 * Calling it again does nothing; the other methods dereference webView, so none of them may
	 * run after this.
	 */
	synchronized public void destroy() {
		if (webView == null)
			return;
		webView.destroy();
		webView = null;
	}

	public void runJavascript(String script)
	{
		// Runs the script in the current page by loading a javascript: URL.
		webView.loadUrl("javascript:" + script);
	}
	
	
	
	public void loadCouponUrl(String url, boolean clearHistory) {
		if (clearHistory) {
			// clearHistory keeps the page being left, so onPageFinished clears again once the new
			// page is in place.
			webView.clearHistory();
			clearHistoryOnLoad = true;
		}
		loadingNow = true;
		setLoadingNowPageVisible(loadingNow);

		if (!isBlank(url) && url.equals(webView.getUrl())) {
			// 기존 url설정으로는 loaded 를 페이지를 새로고침 할수 없다.
			url = webView.getUrl();
		}
		webView.loadUrl(url, extraHeaders);
	}

	public void executeCommand(Map<?, ?> command) {
		JSONObject json = mapToJson(command);
		// Calls the page's runCommand function with the map as a JSON object, e.g. {action=close}
		// becomes runCommand({"action":"close"}).
		String script = "runCommand(" + json.toString() + ")";
		Logger.debug("executeComicoJSFunction", script);
		runJavascript(script);
	}

	/*
	 - SSCouponWebView 클래스에서는 WebView 구현,로딩설정, Html경로 입력을 담당합니다.
	 - 약속된 JS 커맨드가 실행되면 로딩완료, 쿠폰등록, 창닫기 등을 WebViewClient를 통해 콜백으로 전달합니다.
	*/

	public void setup(final CouponRequestParams params,final CouponCallback callback) {

		// Each switch is on only when its param equals "true", ignoring case; a missing param
		// leaves it off.
		boolean overviewMode = "true".equalsIgnoreCase(params.get("overview"));
		boolean overwriteUserAgent = "true".equalsIgnoreCase(params.get("overwriteuseragent"));

		webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CouponWebViewClient());
        //WebView가 HTML5 로컬 스토리지 API를 사용하도록 한다.
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        //WebView에서 pinch를 이용한 줌 사용 여부
        webView.getSettings().setSupportZoom(false);
        
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        
        // overview 모드일 때 페이지를 화면 너비에 맞춰 좌우 스크롤이 안 생기도록.
        webView.getSettings().setLoadWithOverviewMode(overviewMode);
        webView.getSettings().setUseWideViewPort(overviewMode);
		// LOAD_NO_CACHE makes each load go to the network instead of the cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		
		if (overwriteUserAgent) {
			webView.getSettings().setUserAgentString("SSCoupon_aos");
		}
		
		webView.requestFocus(View.FOCUS_DOWN);
		// Requests focus on touch down and up so fields in the page can take input; returning
		// false leaves the event to the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		this.webView.setBackgroundColor(Color.DKGRAY);
		// resumeTimers resumes JavaScript timers, which all WebViews in the process share.
		this.webView.resumeTimers();
		this.callback = callback;
		this.couponListener = params.listener;
		this.checkListener = params.handler;
		// The query string built from params is appended after "?" to the url param, and this
		// first load clears history.
		String urlString = params.get("url") +"?"+ params.buildQueryString(getContext());
		loadCouponUrl(urlString, true);
	}

	public void goBack() {
		WebBackForwardList historyList = webView.copyBackForwardList();
		Log.d("btn_back","historySize : " + historyList.getCurrentIndex() + " " + historyList.getSize());

		//뒤로 갈 수 있으면 뒤로 이동한다.
		if(webView.canGoBack()){
			webView.goBack();
		}
		//현재 페이지로딩을 중단한다.
		else{
			webView.stopLoading();
		}
	}
	void showProgress(String message) {
		// Any earlier dialog is dismissed first so only one spinner shows; the user can't cancel
		// it.
		hideProgress();

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}


	public class CouponWebViewClient extends WebViewClient {
		private static final String TAG = "webclient";

		/**
		 * lastLoadTime and lastUrl hold the latest navigation for the two-second repeat check.
		 */
		private long lastLoadTime = 0;
		private String lastUrl = "";

		public CouponWebViewClient() {}

		String getQueryOrEmpty(Uri uri, String key) {
			String value = uri.getQueryParameter(key);
			if (value == null)
				value = "";
			return value;
		}

		/**
		 * Dispatches on the action query parameter, ignoring case; missing parameters read as "",
		 * and an unknown action does nothing.
		 */
		protected void handleCommand( String url ) {
			Uri uri = Uri.parse( url );
			if(CouponManager.debug){
				Logger.debug(TAG, "processCouponCommand"+"  host: "+uri.getHost()+" query: "+uri.getQuery());
				Toast.makeText(getContext(), ""+uri.getQuery(),Toast.LENGTH_SHORT).show();
			}

			String action = getQueryOrEmpty(uri, "action").toString();
			if (action.equalsIgnoreCase("register")) {
				final String status = getQueryOrEmpty(uri, "status");
				final String nextUrl = getQueryOrEmpty(uri, "next_url");
				final String itemId = getQueryOrEmpty(uri, "item_id");
				final String couponCode = getQueryOrEmpty(uri, "coupon_code");
				// Saving and the listener calls run later on mainHandler; a listener that returns
				// true keeps next_url from loading.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean done = false;
						// Only status "success" stores a coupon, stamped with the current time in
						// milliseconds; any other status, even an empty one, goes to
						// onCouponError.
						if ("success".equalsIgnoreCase(status)) {
							long addedTime = Calendar.getInstance().getTimeInMillis();
							CouponManager.Coupon coupon = new CouponManager.Coupon(couponCode, itemId, addedTime);
							CouponManager.save(coupon);
							if(couponListener != null) {
								done = couponListener.onCouponInfo(SSCouponWebView.this, coupon, nextUrl);
							}
						}
						else {
							if(couponListener != null) {
								done = couponListener.onCouponError(SSCouponWebView.this, status, nextUrl);
							}
						}
						if(!done) {
							//콜백에서 따로 처리하지 않으면 웹페이지를 넘긴다.
							loadCouponUrl(nextUrl, false);
						}
					}
				});
			} else if (action.equalsIgnoreCase("close")) {
				if(callback != null) {
					callback.onClose();
				}
			} else if(action.equalsIgnoreCase("set")) {
				String enableBackButton = getQueryOrEmpty(uri, "enable_backbutton");
				final String loadUrl = getQueryOrEmpty(uri, "load_url");

				if(callback != null) {
					// Any value other than "false" enables back, so a missing parameter enables
					// it.
					callback.setBackEnabled(!"false".equalsIgnoreCase(enableBackButton));
				}
				if(!isBlank(loadUrl)) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							loadCouponUrl(loadUrl, false);
						}
					});
				}
			} else if(action.equalsIgnoreCase("check_alreadyused")) {

				final String couponCode = getQueryOrEmpty(uri, "coupon_code");
				final String itemId = getQueryOrEmpty(uri, "item_id");
				final String yesNextUrl = getQueryOrEmpty(uri, "yes_next_url");
				final String noNextUrl = getQueryOrEmpty(uri, "no_next_url");

				// Unlike register, this check runs at once on the calling thread.
				boolean hasCoupon = CouponManager.contains(couponCode);
				if(CouponManager.debug) {
					Toast.makeText(getContext(), "hasCoupon : "+hasCoupon,Toast.LENGTH_SHORT).show();
				}

				// Example: with no listener and the coupon held, yes_next_url loads; when the
				// listener returns true, neither URL loads.
				boolean notHandled = true;
				if(checkListener != null){
					//리스너에서 처리했으면 false
					notHandled = !checkListener.onCheckAlreadyUsed(SSCouponWebView.this, couponCode, itemId, yesNextUrl, noNextUrl);
				}

				//리스너가 처리하지 않았으면 쿠폰 보유 여부에 따라 페이지를 넘긴다.
				if(notHandled) {
					if(hasCoupon) {
						loadCouponUrl(yesNextUrl, false);
					} else {
						loadCouponUrl(noNextUrl, false);
					}
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.debug(TAG, "onPageFinished url: " + url);
			CookieSyncManager.getInstance().sync();
			// After onReceivedError clears loadingNow, this branch is skipped and the failure
			// overlay stays up; retry sets it again so a good load hides the overlay.
			if(loadingNow){
				loadingNow = false;
				setLoadingFailPageVisible(false);
			}
			if(clearHistoryOnLoad) {
				view.clearHistory();
			}
			clearHistoryOnLoad = false;
			setLoadingNowPageVisible(false);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Logger.debug(TAG, "onPageStarted url: " + url + " " + favicon);
			setLoadingNowPageVisible(true);

		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.info(TAG, "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
			loadingNow = false;
			setLoadingFailPageVisible(true);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			long currentTime = System.currentTimeMillis();
			// 같은 url이 2초 안에 다시 들어오면 커맨드를 처리하지 않는다.
			boolean doLoad = !url.equalsIgnoreCase(lastUrl) || currentTime >= (lastLoadTime + 2000);
			// Updated on every call, skipped ones included, so repeats keep extending the window:
			// the same URL at 1000, 2500 and 4000 ms is handled only at 1000.
			lastLoadTime = currentTime;
			lastUrl = url;

			if( doLoad )
			{
				Logger.info(TAG, "urlLoading: " + url);
				if ( ( url.startsWith( "sscoupon://" ) ) ){
					handleCommand( url );
				} else {
					loadCouponUrl(url, false);
				}
			}
			else if (!url.startsWith("sscoupon://"))
			{
				// A repeated non-command URL is still loaded; only repeated commands are dropped.
				loadCouponUrl(url, false);
			}

			CookieSyncManager.getInstance().sync();
			
			// Returning true keeps the WebView from loading the URL on its own, so every load goes
			// through loadCouponUrl with extraHeaders.
			return true;
		}
	}

	public void retry()
	{
		loadingNow = true;
		setLoadingNowPageVisible(loadingNow);
		// The current URL is read before goBack and then loaded again.
		String url = webView.getUrl();
		webView.goBack();
		loadCouponUrl(url,false);
	}

	public void stopLoading(){
		webView.stopLoading();
	}

	public String getCurrentUrl(){
		final String currentUrl = webView.getUrl();


		return currentUrl;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Hides the keyboard and destroys the WebView when the view leaves the window; webView is
		// null afterwards.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		destroy();
		super.onDetachedFromWindow();
	}

	public void setLoadingFailPageVisible(boolean bVisible) {
		loadingFailView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}
	public void setLoadingNowPageVisible(boolean bVisible) {
		findViewById(ResourceIds.Ids.rl_loading_now).setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}

	public SSCouponWebView(Context context) {
		this(context, null);
	}

	public SSCouponWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SSCouponWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout is inflated with no parent and added as this view's child.
		View layout = View.inflate(context, ResourceIds.Layouts.sscoupon_webview, null);
		addView(layout);

		webView = findViewById(ResourceIds.Ids.wv_main);

		this.webView.setBackgroundColor(Color.BLACK);
		this.loadingFailView = findViewById(ResourceIds.Ids.rl_loading_failed);
		findViewById(ResourceIds.Ids.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// callback stays null until setup runs, so OK does nothing before then.
				if (callback != null)
					callback.onClose();
			}
		});
		findViewById(ResourceIds.Ids.btn_retry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { retry(); }
		});
		setLoadingFailPageVisible(false);
	}
	
}
