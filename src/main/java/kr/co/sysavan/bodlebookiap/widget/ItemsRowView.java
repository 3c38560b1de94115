/*
 * Row view that inflates row_items into itself and lets callers clear and refill the LinearLayout
 * inside it with any child views.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.ThemeResources;
import kr.co.sysavan.bodlebookiap.R;

public class ItemsRowView extends FrameLayout {
    private LinearLayout container;

    public ItemsRowView(Context context) {
        this(context, null, 0);
    }

    public ItemsRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemsRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the inflated layout becomes a child of this FrameLayout and the
        // findViewById call below can reach the container.
        LayoutInflater.from(context).inflate(R.layout.row_items, this, true);
        ThemeResources.getInstance().applyBackgroundColor(this);
        container = findViewById(R.id.items);
    }

    public void clearItems() {
        container.removeAllViews();
    }

    public void addItem(View view) {
        // A view without layout parameters is added as wrap-content in both directions. A view
        // that already has parameters keeps them.
        container.addView(view, view.getLayoutParams() == null
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : view.getLayoutParams());
    }
}
