/*
 * Draws a bar from two sets of three drawables read from XML. The empty set spans the whole width,
 * and the full set is drawn over it at progress-over-max of that width. drawBar splits each set
 * into a left cap, a stretched middle and a right cap. setMax and setProgress store a value and
 * ask for a redraw.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar drawn from images: an empty track of left cap, stretched middle and right cap
 * (progressDrawable_el, _em, _er), and over it the filled part from the full images (_fl, _fm,
 * _fr), as wide as progress is of max.
 */
public class SSImgProgressBar extends View {
	/**
	 * Left cap, middle and right cap; any entry is null when its attribute is unset, and drawBar
	 * then skips it.
	 */
	private final Drawable[] empty = new Drawable[3];
	private final Drawable[] full = new Drawable[3];
	private int max = 100;
	private int progress = 0;

	public SSImgProgressBar(Context context) {
		this(context, null);
	}

	public SSImgProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SSImgProgressBar);
		max = a.getInt(R.styleable.SSImgProgressBar_android_max, max);
		progress = a.getInt(R.styleable.SSImgProgressBar_android_progress, progress);
		empty[0] = a.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_el);
		empty[1] = a.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_em);
		empty[2] = a.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_er);
		full[0] = a.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_fl);
		full[1] = a.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_fm);
		full[2] = a.getDrawable(R.styleable.SSImgProgressBar_progressDrawable_fr);
		a.recycle();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	private void drawBar(Canvas canvas, Drawable[] parts, int width) {
		int height = getHeight();
		// A cap keeps its aspect ratio at the view's height and is at most half the bar: a 10x20
		// cap at height 40 is 20 wide, cut to 15 on a 30-wide bar. The divisor is at least 1, so a
		// zero height cannot divide by zero.
		int left = parts[0] == null ? 0 : Math.min(parts[0].getIntrinsicWidth() * height / Math.max(parts[0].getIntrinsicHeight(), 1), width / 2);
		// The right cap takes at most what the left cap leaves, and the middle is stretched
		// between the two caps.
		int right = parts[2] == null ? 0 : Math.min(parts[2].getIntrinsicWidth() * height / Math.max(parts[2].getIntrinsicHeight(), 1), width - left);
		if (parts[0] != null) {
			parts[0].setBounds(0, 0, left, height);
			parts[0].draw(canvas);
		}
		if (parts[1] != null) {
			parts[1].setBounds(left, 0, width - right, height);
			parts[1].draw(canvas);
		}
		if (parts[2] != null) {
			parts[2].setBounds(width - right, 0, width, height);
			parts[2].draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBar(canvas, empty, getWidth());
		if (max > 0 && progress > 0) {
			// Long math keeps width times progress from overflowing. Progress above max is
			// clamped, so 25 of 100 on a 300 px bar fills 75 px.
			drawBar(canvas, full, (int) ((long) getWidth() * Math.min(progress, max) / max));
		}
	}
}
