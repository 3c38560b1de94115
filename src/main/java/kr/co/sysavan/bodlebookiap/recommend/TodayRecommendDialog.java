/*
 * Full-screen translucent dialog that shows the today-recommend image and reports, on closing,
 * whether the image was tapped. setupViews runs in onCreate after the layout is set. It resolves
 * the manager's today key through the config to a local file and loads that file when present. The
 * image tap and the close button both end in dismiss, which passes the clicked flag to the
 * callback.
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

public class TodayRecommendDialog extends Dialog {

    private static final String TAG = TodayRecommendDialog.class.getSimpleName();

    private static final String TODAY_POPUP_KEY = "today_recommend_1";

    private DismissCallback dismissCallback;
    private boolean clicked = false;

    TodayRecommendDialog(Context context, DismissCallback dismissCallback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.dismissCallback = dismissCallback;
    }

    private void setupViews() {
        ImageView squareButton = findViewById(R.id.recommend_popup_image);
        squareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss so the callback sees true; the close button leaves it false.
                clicked = true;
                dismiss();
            }
        });

        String todayRecommend = RecommendManager.getInstance().getTodayRecommend();
        String itemCode = DataManager.getInstance().getConfig().getFile(todayRecommend).localPath;
        String path = FileHelper2.getInternalFile(itemCode).getAbsolutePath();
        if (new File(path).exists()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                    .displayImage("file://" + path, squareButton);
        } else {
            // With no local file, the image view keeps what the layout gives it, and the manager's
            // today key is replaced by the fixed fallback key, which is then logged as shown.
            RecommendManager.getInstance().setTodayRecommend(TODAY_POPUP_KEY);
            AnalyticsLogger.getInstance().logTodayRecommendShow(TODAY_POPUP_KEY);
        }

        ImageView closeButton = findViewById(R.id.recommend_popup_close_button);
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
        // Each dismiss call reaches the callback, which in the manager leads to a cancel event or
        // to the store.
        dismissCallback.onClosed(clicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptv_recommend_dialog);
        setupViews();
    }
}
