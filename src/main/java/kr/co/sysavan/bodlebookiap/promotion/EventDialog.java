/*
 * Shows a full-screen translucent promotion dialog with a share button and a close button. It logs
 * a show_dialog share action each time it is created and scales its body to the screen.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;

// 프로모션 공유 이벤트 팝업
public class EventDialog extends Dialog {
	
    private View.OnClickListener shareListener;
    
    public EventDialog(Context context, View.OnClickListener shareListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.shareListener = shareListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_dialog);

        findViewById(R.id.btn_event_dialog_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's share handling runs first, then the dialog closes itself.
                shareListener.onClick(v);
                dismiss();
            }
        });

        Promotion.logShareAction("show_dialog");

        findViewById(R.id.btn_event_dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        int baseWidth = 960;
      	int baseHeight = 960;
      	// Fits a 960 by 960 design box. On a 1920 by 1080 screen the factors are 2.0 and 1.125,
      	// and the smaller one, 1.125, is used so nothing overflows.
      	float scale = Math.min(ScreenMetrics.width / (float)baseWidth, ScreenMetrics.height / (float)baseHeight);
      	ViewScaler.scaleView(scale, findViewById(R.id.rl_body), true);
    }
}
