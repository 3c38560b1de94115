// Stand-in for the banner ad service (an ad service, not rebuilt here): the banner is a plain
// placeholder labelled "AD" in the layout that the app gives it.
package com.halib.haad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HaadCtrl {
    private final RelativeLayout container;
    private TextView banner;

    public HaadCtrl(Activity activity, RelativeLayout container) {
        this.container = container;
    }

    public void startBanner() {
        banner = new TextView(container.getContext());
        banner.setText("AD");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(255, 236, 179));
        banner.setTextColor(Color.BLACK);
        container.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void relay_onResume(Activity activity) {
    }

    public void destroy() {
        if (banner != null) {
            container.removeView(banner);
            banner = null;
        }
    }
}
