/*
 * Shows a web page in a WebView with a title image above it, picking the URL and title from the
 * launching intent. When the "type" extra is "new", the "title" and "lang" extras choose a
 * localized title image and the "url" extra is loaded unchanged. Otherwise the activity first
 * checks connectivity, then adds a language query parameter to the "url" extra before loading.
 * Only http or https URLs are loaded at start, and links with other schemes are handed to other
 * apps. The lifecycle methods pause, resume and destroy the WebView.
 */
package kr.co.sysavan.sspabout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;

public class AboutParentActivity extends Activity {

	/**
	 * Holds the URL last computed for loading; in the default mode it includes the appended
	 * language parameter.
	 */
	String url = "";
	public enum AboutPage {
    	TO_PARENT,
    	HELP,
    	NOTICE,
    	PRIVACY,
    	TERMS
    }
	/**
	 * Changed only in the "new" mode; otherwise it stays TO_PARENT.
	 */
	AboutPage pageType = AboutPage.TO_PARENT;
	
	/**
	 * Counts Wi-Fi as connected, and mobile only with a known subtype; no connectivity service, no
	 * active network or any other network type gives false.
	 */
	public Boolean isNetworkConnected() {
		boolean ret = false;
	
		ConnectivityManager conManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		TelephonyManager telManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Only the connectivity service is needed; devices without telephony have no telManager.
		if (conManager == null) {
			return false;
		}
	
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
	
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			int nSubType = networkInfo.getSubtype();
	
			if (nType == ConnectivityManager.TYPE_WIFI) {
				ret = true;
			} else if (nType == ConnectivityManager.TYPE_MOBILE && nSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
	
		return ret;
	}
	
    /**
     * Only TO_PARENT and HELP have a title here; any other page passes resource id 0 to the image
     * view.
     */
    public void setTitleImage(AboutPage aPage) {
		int titleResId = 0;
		switch (aPage) {
		case TO_PARENT:
			titleResId = R.drawable.about_title_to_parent;
			break;
		case HELP:
			titleResId = R.drawable.about_title_help;
			break;
		default:
			break;
		}
		((ImageView)findViewById(R.id.about_title)).setImageResource(titleResId);
    }
    /**
     * Korean images are used only when lang is exactly "ko"; null or any other code gets English,
     * and NOTICE or any other page falls back to the notice title. The title bar and back button
     * images are also swapped for the newer set.
     */
    public void setLocalizedTitle(AboutPage aPage, String lang) {
    	int titleResId = 0;
    	if (lang != null && lang.equals("ko")) {
			switch (aPage) {
			case PRIVACY:
				titleResId = R.drawable.about_title_privacy_ko;
				break;
			case TERMS:
				titleResId = R.drawable.about_title_terms_ko;
				break;
			default:
				titleResId = R.drawable.about_title_notice_ko;
				break;
			}
		}
		else {
			switch (aPage) {
			case PRIVACY:
				titleResId = R.drawable.about_title_privacy_en;
				break;
			case TERMS:
				titleResId = R.drawable.about_title_terms_en;
				break;
			default:
				titleResId = R.drawable.about_title_notice_en;
				break;
			}
		}
		((ImageView)findViewById(R.id.about_title)).setImageResource(titleResId);
		((ImageView)findViewById(R.id.about_title_bar)).setImageResource(R.drawable.about_title_bar_new);
		((ImageView)findViewById(R.id.about_btn_back)).setImageResource(R.drawable.about_btn_close_new);
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_parent);
        
        WebView webView = findViewById(R.id.about_web);
        webView.setWebViewClient(new AboutWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        Intent intent = getIntent();
        if (intent != null) {
        	String type = intent.getStringExtra("type");
        	if (type != null && type.equals("new")) {
        		String btnType = intent.getStringExtra("title");
                // A missing or unrecognized "title" extra keeps NOTICE; only "privacy" and "terms"
                // change it.
                AboutPage btn = AboutPage.NOTICE;

                if(btnType != null){
                  if(btnType.equals("privacy")) btn = AboutPage.PRIVACY;
                  else if (btnType.equals("terms")) btn = AboutPage.TERMS;
                }
                pageType = btn;
        		
        		String lang = intent.getStringExtra("lang");
        		if (lang == null) {
        			// Falls back to the device language, such as "en" on an English device.
        			lang = Locale.getDefault().getLanguage();
        		}
        		
        		setLocalizedTitle(pageType, lang);
                
        		// In this mode the URL is loaded as given, with no connectivity check and no
        		// language parameter.
        		url = intent.getStringExtra("url");
        		if (isWebUrl(url)) {
        			webView.loadUrl(url);
        		}
        	}
        	else {
	            Bundle bundle = intent.getExtras();
	            if (bundle != null) {
	            	// When offline, a toast is shown and no page is loaded.
	            	if (isNetworkConnected() == false) {
	                    Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
	            	}
	            	else {
		            	String ulrVal = bundle.getString("url");
		                url = ulrVal;
		                
		            	// Append the device language unless the URL already specifies one
		            	String lang = Locale.getDefault().getLanguage();
		            	if (url.contains("?")) {
		            		if (url.contains("language=") == false) {
		            			url = url + "&language=" + lang;
		            		}
		            	}
		            	else {
		            		url = url + "?language=" + lang;
		            	}
		            	// Checked after appending, so only http or https URLs reach the WebView.
		            	if (isWebUrl(url)) {
		            		webView.loadUrl(url);
		            	}
	            	}
	            }
        	}
        }
        
        // The back button closes the activity in both modes.
        View backButton = findViewById(R.id.about_btn_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	finish();
            }
        });
    }
    
	
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	protected void onDestroy() {
        WebView webview = findViewById(R.id.about_web);
        if (webview != null) {
        	webview.destroy();
        }
		super.onDestroy();
	}
	@Override
	protected void onPause() {
        WebView webview = findViewById(R.id.about_web);
        if (webview != null) {
        	// pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        	// one, so onResume must resume them.
        	webview.pauseTimers();
        }
		super.onPause();
	}
	@Override
	protected void onResume() {
        WebView webview = findViewById(R.id.about_web);
        if (webview != null) {
        	webview.resumeTimers();
        }
		super.onResume();
	}
	
	private class AboutWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
            	return false;
            }
           
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            
            try {
            	if (url.startsWith("sms:")) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                } else if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                } else if (url.startsWith("mailto:")) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                }
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {}
            return false;
        }
	}
	
}
