/*
 * Full-screen translucent dialog that shows the purchase-recommend image and reports, on closing,
 * whether that image was tapped. On create it inflates its layout. It then takes the manager's
 * purchase-recommend config key, maps it to a local file, and loads that file into the image view
 * when the file exists. Both the image and the close button end in dismiss, which forwards the
 * clicked flag to the callback given at construction.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.sspatcher.FileHelper2;

public class PurchaseRecommendDialog extends Dialog {

    private static final String TAG = PurchaseRecommendDialog.class.getSimpleName();

    private static final String POPUP_KEY = "purchase_recommend_1";

    private DismissCallback dismissCallback;
    /**
     * Set only by the image tap and read in dismiss, so a close-button dismiss reports false.
     */
    private boolean clicked = false;

    PurchaseRecommendDialog(Context context, DismissCallback dismissCallback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.dismissCallback = dismissCallback;
    }

    private void setupViews() {
        ImageView squareButton = findViewById(R.id.purchase_popup_image);
        squareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked = true;
                dismiss();
            }
        });

        // Null until the manager's remote-config fetch has succeeded, because only that fetch
        // assigns this value.
        String purchaseRecommend = RecommendManager.getInstance().getPurchaseRecommend();
        String itemCode = DataManager
                .getInstance()
                .getConfig()
                .getFile(purchaseRecommend).localPath;
        String path = FileHelper2.getInternalFile(itemCode).getAbsolutePath();
        if (new File(path).exists()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                    .displayImage("file://" + path,
                            squareButton);
        } else {
            RecommendManager.getInstance().setTodayRecommend(POPUP_KEY);
            AnalyticsLogger.getInstance().logTodayRecommendShow(POPUP_KEY);
        }

        ImageView closeButton = findViewById(R.id.purchase_popup_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss on every dismiss call, so the callback passed to the
        // constructor must be non-null.
        dismissCallback.onClosed(clicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptv_purchase_dialog);
        setupViews();
    }
}
