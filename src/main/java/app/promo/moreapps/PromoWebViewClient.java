/*
 * Connects WebView page events to MoreAppsDialog. A page start posts SHOW and a finish posts HIDE
 * to the progress handler, a load error shows its description in a toast, and each navigation is
 * offered to StoreLauncher for the configured store. configure has to be called before the WebView
 * uses the client, because context and dialog start null.
 */
package app.promo.moreapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class PromoWebViewClient extends WebViewClient {
    private int mode = 0;

    private Handler pendingHandler = null;

    private Handler statusHandler = null;
    private Context context = null;
    private MoreAppsDialog dialog = null;

    public void configure(int mode, Handler handler, Context context, MoreAppsDialog dialog) {
        this.mode = mode;
        this.statusHandler = handler;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (this.statusHandler != null)
            this.statusHandler.sendEmptyMessage(MoreAppsDialog.ProgressMessage.HIDE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (this.statusHandler != null)
            this.statusHandler.sendEmptyMessage(MoreAppsDialog.ProgressMessage.SHOW);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        Toast toast = Toast.makeText(this.context, description, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true result dismisses the dialog and, once returned to the WebView, cancels its own
        // load of the link; false lets the page navigate as usual.
        Boolean result = StoreLauncher.launchForMode(context, mode, view, url);

        if (result) {
            dialog.dismiss();
        }

        return result;
    }
}
