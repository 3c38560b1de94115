/*
 * A themed frame holding one horizontal row of item views that callers clear and refill. Views
 * without layout params are added with wrap-content params. Theme colour and screen scaling are
 * applied once, when it is built.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ThemeResources;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class PlaygroundRowView extends FrameLayout {
	private LinearLayout itemsContainer;

	public PlaygroundRowView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.row_playground, this, true);

		itemsContainer = findViewById(R.id.items);
		
		ThemeResources.getInstance().applyBackgroundColor(this);
		
		ViewScaler.scaleView(ScreenMetrics.scaleFactor, this, false);
	}
	/**
	 * This detaches every item, so the same views can be added to another row.
	 */
	public void clearItems() {
		itemsContainer.removeAllViews();
	}
	public void addItem(View v) {
		// A view's own params are kept; a view that already has a parent must be detached first.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		itemsContainer.addView(v, lp);
	}
}
