/*
 * A themed frame holding two horizontal rows of banner views that callers clear and refill. Both
 * add methods go through one helper that supplies wrap-content params when a view has none. The
 * background theme and screen scaling are applied once, in the constructor.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ThemeResources;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class PlaygroundBannerView extends FrameLayout {
	private LinearLayout firstRow;
	private LinearLayout secondRow;
	public PlaygroundBannerView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.row_playground_banner, this, true);
        
        firstRow = findViewById(R.id.first_row_items);
        secondRow = findViewById(R.id.second_row_items);
        
        ThemeResources.getInstance().applyBackgroundColor(this);
        ViewScaler.scaleView(ScreenMetrics.scaleFactor, this, false);
	}
	/**
	 * A view that already has LayoutParams keeps them; otherwise it wraps its content.
	 * ViewGroup.addView rejects a view that already has a parent, so callers must detach it first.
	 */
	private void addViewToRow(LinearLayout row, View v) {
		final ViewGroup.LayoutParams lp;
		if (v.getLayoutParams() == null) {
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		else {
			lp = v.getLayoutParams();
		}
		row.addView(v, lp);
	}
	/**
	 * This empties both rows; the themed frame itself stays.
	 */
	public void clearRows() {
		firstRow.removeAllViews();
		secondRow.removeAllViews();
	}
	public void addToFirstRow(View v) {
		addViewToRow(firstRow, v);
	}
	public void addToSecondRow(View v) {
		addViewToRow(secondRow, v);
	}
}
