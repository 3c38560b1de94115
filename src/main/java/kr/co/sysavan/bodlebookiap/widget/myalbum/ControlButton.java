/*
 * An abstract base for icon buttons that draw a pressed tint while touched, clearing it on
 * release, click or long click. It routes click and long-click events to its own listener
 * interfaces, and the Android listener setters throw. Subclasses supply the artwork through
 * getImageResource, which the constructor reads once.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public abstract class ControlButton extends FrameLayout implements
		OnClickListener, OnLongClickListener, OnTouchListener {
	private static final int DEFAULT_ICON_SIZE = 175;
	private static final int DEFAULT_SIZE = 175;
	protected ImageView iconView;
	private ControlButtonClickListener clickListener;
	private ControlButtonLongClickListener longClickListener;

	public ControlButton(Context context) {
		super(context);
		iconView = new ImageView(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				DEFAULT_SIZE, DEFAULT_ICON_SIZE);
		addView(iconView, lp);
		ViewScaler.scaleView(ScreenMetrics.scaleFactor, this, false);
		// getImageResource runs inside this constructor, before any subclass constructor body, so
		// implementations must not rely on subclass fields.
		iconView.setImageResource(getImageResource());
		super.setOnClickListener(this);
		super.setOnLongClickListener(this);
		// The touch listener only handles the tint, while click and long click come from the
		// View's own handling.
		setOnTouchListener(this);
	}

	/**
	 * SRC_ATOP with a translucent white (alpha 102) lightens only the icon's opaque pixels.
	 */
	protected void applyPressedFilter() {
		iconView.setColorFilter(Color.argb(102, 255, 255, 255),
				PorterDuff.Mode.SRC_ATOP);
	}
	protected abstract int getImageResource();

	@Override
	public void onClick(View v) {
		iconView.clearColorFilter();
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		iconView.clearColorFilter();
		if (longClickListener != null) {
			return longClickListener.onLongClick(v);
		}
		// With no listener the long press is still consumed, so no click follows it.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			applyPressedFilter();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			iconView.clearColorFilter();
		}

		// Returning false lets the View go on to detect the click and long click.
		return false;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		throw new UnsupportedOperationException(
				"call setOnClickListener(ControlButton.OnClickListener listener) instead");
	}

	public static interface ControlButtonClickListener {
		public void onClick(View v);
	}

	/**
	 * A null listener turns clicks off, but the tint still works.
	 */
	public void setOnClickListener(ControlButtonClickListener l) {
		clickListener = l;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		throw new UnsupportedOperationException(
				"call setOnLongClickListener(ControlButton.OnLongClickListener listener) instead");
	}

	public static interface ControlButtonLongClickListener {
		public boolean onLongClick(View v);
	}

	public void setOnLongClickListener(ControlButtonLongClickListener l) {
		longClickListener = l;
	}
}
