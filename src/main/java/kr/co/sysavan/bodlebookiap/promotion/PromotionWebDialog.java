/*
 * Shows a web page in a full-screen translucent dialog with a dismiss image. Callers construct it,
 * call setUrl, then show it. onCreate inflates the layout, loads the stored URL once, and keeps
 * every later link inside the same WebView.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import kr.co.sysavan.bodlebookiap.R;

public class PromotionWebDialog extends Dialog {
    private String url;

    public PromotionWebDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    /**
     * Must be called before the dialog is first shown, because onCreate reads url only then.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_webview);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to the system.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);

        ImageView dismissButton = findViewById(R.id.imageView);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PromotionWebDialog.this.dismiss();
            }
        });
    }
}
