/*
 * Shows a remote page listing apps inside a borderless fullscreen dialog and routes store links
 * from it to the device's store apps. Each show call tags the URL with a language parameter,
 * inflates a fresh layout, binds its views, creates the progress handler and loads the page
 * through PromoWebViewClient. That client posts SHOW and HIDE messages for the spinner and
 * dismisses this dialog when StoreLauncher takes a link. Every dismissal sends message 0 to the
 * dismiss handler, so setDismissHandler must be called before the dialog closes for the caller to
 * be told.
 */
package app.promo.moreapps;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Locale;

public class MoreAppsDialog {
    Context context = null;
    RelativeLayout parentLayout = null;
    Dialog dialog = null;

    /**
     * One of the StoreType values; it picks the store launcher for links, and NONE keeps show from
     * opening a dialog.
     */
    int showMode = 0;

    /**
     * Set by setUrl or setUrlForLocale, so it always contains a language parameter.
     */
    String url = "";

    Handler progressHandler = null;
    /**
     * Optional; it receives an empty message with what 0 each time the dialog is dismissed.
     */
    Handler dismissHandler = null;

    ImageView closeButton = null;
    ImageView backButton = null;
    ProgressBar progressBar = null;
    WebView webView = null;
    RelativeLayout container = null;

    public MoreAppsDialog(Context context, RelativeLayout parentLayout) {
        this.context = context;
        this.parentLayout = parentLayout;
    }

    /**
     * The close button dismisses the dialog and so fires its dismiss listener; the back button is
     * wired to step back in WebView history but is left hidden.
     */
    private void bindViews(View rootView) {
        this.closeButton = rootView.findViewById(R.id.iv_close);
        this.progressBar = rootView.findViewById(R.id.pb_spin);
        this.webView = rootView.findViewById(R.id.wv_main);
        this.backButton = rootView.findViewById(R.id.iv_back);
        this.container = rootView.findViewById(R.id.rl_main);

        this.backButton.setVisibility(View.GONE);

        if (this.closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
        }

        if (this.backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }
            });
        }

        if (this.backButton != null)
            this.backButton.setVisibility(View.GONE);
    }

    private void createProgressHandler() {
        // The no-argument Handler binds to the looper of the thread that calls show, so progress
        // messages from the web client change the spinner on that thread.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ProgressMessage.SHOW:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case ProgressMessage.HIDE:
                        progressBar.setVisibility(View.GONE);
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public void show(int showMode, String url, int sizeMode) {
        setShowMode(showMode);

        setUrl(url);

        // StoreType.NONE skips everything below: no layout, no page load and no dialog.
        if (this.url.length() != 0 && showMode != StoreType.NONE) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // Each call inflates a new layout and replaces the view, handler and dialog fields, so
            // dismiss and the buttons act on the newest dialog.
            View rootView = View.inflate(context, R.layout.more_apps, null);

            bindViews(rootView);

            // The handler must exist before loadPage, which passes it to the web client; if it
            // were null there, the spinner would never change.
            createProgressHandler();
            loadPage();

            dialog = new Dialog(context);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dismissHandler != null)
                        dismissHandler.sendEmptyMessage(0);
                }
            });

            // Window features must be requested before setContentView, so this step comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(rootView);
            dialog.show();

            // The cast needs rl_main to sit inside a RelativeLayout.
            RelativeLayout.LayoutParams paramsOfContainer = (RelativeLayout.LayoutParams) container.getLayoutParams();

            if (sizeMode == SizeMode.PERCENT_90) {
                // For 1080 by 1920 pixels the shorter side is 1080 and the square side is 972, so
                // the box is 729 wide and 972 high, a 3:4 portrait shape.
                int minSizeValue = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                float contentSize = minSizeValue * 0.90f;

                paramsOfContainer.width = (int) (contentSize * 0.75f);
                paramsOfContainer.height = (int) contentSize;
            } else if (sizeMode == SizeMode.FULL_SCREEN) {
                // MATCH_PARENT fills the dialog window; any other sizeMode keeps the size from the
                // layout file.
                paramsOfContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
                paramsOfContainer.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            container.setLayoutParams(paramsOfContainer);
        }
    }

    /**
     * Unlike show, this rewrites the shared Resources configuration, so the locale change affects
     * everything else using these resources as well.
     */
    public void showLocalized(int showMode, String url, int sizeMode, String language, Application appObject) {
        setShowMode(showMode);

        // Unlike show, the URL gets the given language instead of the device default.
        setUrlForLocale(url, language);

        Resources activityResources = context.getResources();
        // The metrics are read before the configuration update and are used for the sizing below.
        DisplayMetrics metrics = activityResources.getDisplayMetrics();
        Configuration configuration = activityResources.getConfiguration();

        if (language != null && !language.equals(""))
            configuration.locale = new Locale(language);

        // After this, strings resolved through context, such as the connection_failed toast in
        // loadPage, come from the new locale.
        activityResources.updateConfiguration(configuration, appObject.getBaseContext().getResources().getDisplayMetrics());

        if (this.url.length() != 0 && showMode != StoreType.NONE) {
            View rootView = View.inflate(context, R.layout.more_apps, null);

            bindViews(rootView);

            createProgressHandler();
            loadPage();

            dialog = new Dialog(context);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dismissHandler != null)
                        dismissHandler.sendEmptyMessage(0);
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(rootView);
            dialog.show();

            RelativeLayout.LayoutParams paramsOfContainer = (RelativeLayout.LayoutParams) container.getLayoutParams();

            if (sizeMode == SizeMode.PERCENT_90) {
                int minSizeValue = Math.min(metrics.widthPixels, metrics.heightPixels);
                float contentSize = minSizeValue * 0.90f;

                paramsOfContainer.width = (int) (contentSize * 0.75f);
                paramsOfContainer.height = (int) contentSize;
            } else if (sizeMode == SizeMode.FULL_SCREEN) {
                paramsOfContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
                paramsOfContainer.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            container.setLayoutParams(paramsOfContainer);
        }
    }

    public void setDismissHandler(Handler handler) {
        this.dismissHandler = handler;
    }

    /**
     * The parameter is joined with ? or & depending on whether the URL already has a query, and is
     * not added at all if language= occurs anywhere in it. With device language en, page becomes
     * page?language=en and page?a=1 becomes page?a=1&language=en.
     */
    public void setUrl(String url) {
        String currentLanguage = Locale.getDefault().getLanguage();

        if (url.contains("?")) {
            if (!url.contains("language="))
                url = url + "&language=" + currentLanguage;
        } else
            url = url + "?language=" + currentLanguage;

        this.url = url;
    }

    /**
     * Applies the same rules as setUrl, using the language passed in instead of the device
     * default.
     */
    public void setUrlForLocale(String url, String language) {
        if (url.contains("?")) {
            if (!url.contains("language="))
                url = url + "&language=" + language;
        } else
            url = url + "?language=" + language;

        this.url = url;
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network; otherwise the
     * active network's connected state decides.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null)
            return false;

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        if (activeInfo == null)
            return false;

        return activeInfo.isConnected();
    }

    /**
     * Does nothing before the first show; a dismissal made here also reaches dismissHandler
     * through the listener.
     */
    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    public void loadPage() {
        // When offline, the page is not loaded and the WebView gets no client, yet show still
        // opens the dialog with an empty view.
        if (!isNetworkAvailable()) {
            Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();

            return;
        }

        try {
            // A fresh client for each load carries the current showMode, so links go to the store
            // chosen by the latest show call.
            PromoWebViewClient webViewClient = new PromoWebViewClient();

            webViewClient.configure(showMode, progressHandler, context, this);

            webView.setWebViewClient(webViewClient);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // LOAD_NO_CACHE makes every load fetch the page from the network instead of using a
            // stored copy.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.loadUrl(url);
        } catch (Exception ex) {
            Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Values for showMode; StoreLauncher.launchForMode switches on them.
     */
    public static class StoreType {
        public static final int NONE = 0;
        public static final int TSTORE = 1;
        public static final int UPLUS = 2;
        public static final int GOOGLE_PLAY = 3;
        public static final int APP_STORE = 4;
        public static final int SAMSUNG_APPS = 5;
    }

    /**
     * Values for sizeMode; any other value leaves the container size from the layout.
     */
    public static class SizeMode {
        public static final int FULL_SCREEN = 1;
        public static final int PERCENT_90 = 2;
    }

    /**
     * The what codes that PromoWebViewClient sends to progressHandler to show and hide the
     * spinner.
     */
    class ProgressMessage {
        public static final int SHOW = 1;
        public static final int HIDE = 2;
    }
}
