/*
 * Shows a full-screen translucent dialog that offers a single item and a "prefer" item, with their
 * prices and a discount label. The static show method refuses to open while the static isShowing
 * flag is set. onStart sets that flag, and dismissDialog and onStop clear it. Either buy button
 * dismisses the dialog and posts an ItemClickEvent on the default EventBus, so purchase handling
 * lives in the event subscriber. In onCreate the layout is scaled to the screen from a fixed
 * design size through ViewScaler.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.product.RowEvents;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import org.greenrobot.eventbus.EventBus;

public class Prefer100Dialog extends Dialog {
    private StoreItem singleItem;
    private StoreItem preferItem;
    private String discountText;

    /**
     * Shared across instances so show never stacks a second dialog; cleared on dismiss and on
     * onStop.
     */
    private static boolean isShowing;
    /**
     * The constructor is private so every dialog is opened through show, which enforces the
     * isShowing guard.
     */
    private Prefer100Dialog(Context context, StoreItem singleItem, StoreItem preferItem, String discountText) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.singleItem = singleItem;
        this.preferItem = preferItem;
        this.discountText = discountText;
    }

    private void dismissDialog() {
        dismiss();
        isShowing = false;
    }

    public static void show(Context context, StoreItem singleItem, StoreItem preferItem, String discount) {
        if (isShowing) {
            return;
        } else {
            Prefer100Dialog dlg = new Prefer100Dialog(context, singleItem, preferItem, discount);
            dlg.show();
        }
    }

    /**
     * The dialog is dismissed before the event is posted. setCheckPrefer(true) marks the event as
     * coming from this prefer offer.
     */
    private void purchase(StoreItem item) {
        dismissDialog();
        RowEvents.ItemClickEvent evt = new RowEvents.ItemClickEvent(getContext(), item);
        evt.setCheckPrefer(true);
        EventBus.getDefault().post(evt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefer100_dialog);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // A transparent window background lets the translucent theme show through around the
        // layout body.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int width = ScreenMetrics.screenWidth;
        int height = ScreenMetrics.screenHeight;

        TextView tVPreferPrice = findViewById(R.id.tv_price_after);
        tVPreferPrice.setText(preferItem.price);

        TextView tVSinglePrice = findViewById(R.id.tv_single_price);
        tVSinglePrice.setText(singleItem.price);

        TextView tVDiscount = findViewById(R.id.tv_discount_percent);
        tVDiscount.setText(discountText);

        View singleButton = findViewById(R.id.btn_buy_single_item);
        singleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(singleItem);
            }
        });

        View preferButton =  findViewById(R.id.btn_buy_prefer_item);
        preferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(preferItem);
            }
        });
        // The layout is designed for 1162x1000. Taking the smaller factor keeps it fully on
        // screen. For example, a 2324x1500 screen gives factors 2.0 and 1.5, so everything is
        // scaled by 1.5.
        float baseWidth = 1162f;
        float baseHeight = 1000f;
        float widthFactor = width / baseWidth;
        float heightFactor = height / baseHeight;
        float factor = Math.min(widthFactor, heightFactor);
        View rootView = findViewById(R.id.rl_body);
        // Passing true scales the rl_body view itself as well as all of its descendants.
        ViewScaler.scaleView(factor, rootView, true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the dialog through dismissDialog so isShowing is cleared, and returning
            // true consumes the key.
            case KeyEvent.KEYCODE_BACK:
                dismissDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // System UI is hidden again on each start, because the dialog has its own window decor
        // view.
        Prefs.hideSystemUi(getWindow().getDecorView());
        isShowing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        isShowing = false;
    }
}
