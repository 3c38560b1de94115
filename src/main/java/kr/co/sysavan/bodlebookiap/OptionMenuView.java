/*
 * A slide-in options menu built on horizontal scrolling: scroll offset 0 is closed and menuWidth
 * is open. animateMenu starts a Scroller that computeScroll steps each frame, and once an
 * animation finishes the view is hidden if closed and MainActivity's adapter is notified.
 * bindActivity must run before use, since it stores the activity, sizes the menu and wires the
 * restore, notice, coupon and play-all mode buttons; the mode is persisted in the "optionsetting"
 * preferences. onDraw darkens the background in proportion to the scroll, and onTouchEvent
 * consumes every touch without passing it to HorizontalScrollView.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import app.promo.SoundPlayer;
import kr.co.sysavan.bodlebookiap.product.RowEvents;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponManager.Coupon;
import kr.co.sysavan.sscoupon.CouponRequestParams;
import kr.co.sysavan.sscoupon.CouponWebListener;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.sspatcher.WebLogger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionMenuView extends HorizontalScrollView {
	public enum PlayAllMode {
		PlayAllInOrder, PlayAllRandom,
	}

	private MainActivity mainActivity = null;

	private View playAllInOrderButton;
	private View playAllRandomButton;
	private View restoreButton;
	private View parentsButton;
	private View couponButton;

	private int menuWidth = 0;
	private boolean menuOpen = false;
	private Scroller scroller;

	/**
	 * Ease-out curve 1-(1-t)²: at t=0.5 it gives 0.75, so three quarters of the distance is
	 * covered halfway through.
	 */
	private static final Interpolator easeOutInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t = 1.0f - t;
			return 1.0f - t * t;
		}
	};

	/**
	 * Does nothing when already at the target; otherwise invalidate makes the framework call
	 * computeScroll to step the scroller.
	 */
	private void animateScrollTo(int x, int y, int duration) {
		int sx = getScrollX(), sy = getScrollY();
		int dx = x - sx, dy = y - sy;
		if (dx == 0 && dy == 0) {
			return;
		}
		scroller.startScroll(sx, sy, dx, dy, duration);
		invalidate();
	}

	/**
	 * The stored ordinal indexes values(), defaulting to PlayAllRandom, so reordering the enum
	 * changes the meaning of saved values.
	 */
	public static PlayAllMode getPlayAllMode(Context context) {
		SharedPreferences prefs = getPreferences(context);
		int val = prefs.getInt("playallmode", PlayAllMode.PlayAllRandom.ordinal());
		return PlayAllMode.values()[val];
	}

	public static void setPlayAllMode(Context context, PlayAllMode mode) {
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putInt("playallmode", mode.ordinal());
		editor.apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("optionsetting", Context.MODE_PRIVATE);
	}

	public OptionMenuView(Context context) {
		this(context, null);
	}

	public OptionMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OptionMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context, easeOutInterpolator);
	}

	/**
	 * When a coupon names a known store item, a purchase event is posted and the listener
	 * remembers it; the My Album tab is selected either way. On close after a purchase, the menu
	 * closes and that tab is selected again. A non-numeric coupon itemId makes parseInt throw.
	 */
	private void showCoupon() {
		CouponRequestParams params = new CouponRequestParams();
		params.setAuto(false);
		params.setPartner("examplepartner");
		params.setListener(new CouponWebListener() {
			boolean purchased = false;

			@Override
			public void onClose() {
				if (purchased) {
					mainActivity.toggleMenu(false);
					EventBus.getDefault().post(
							new MainTabController.TabSelectEvent(mainActivity, MainTabController.TAB_MYALBUM));
				}
			}

			@Override
			public boolean onCouponError(SSCouponWebView webView, String productId,
					String message) {
				return false;
			}

			@Override
			public boolean onCouponInfo(SSCouponWebView webView, Coupon coupon,
					String productIds) {
				StoreItem si = DataManager.getInstance().findItemById(Integer.parseInt(coupon.itemId));
				if (si != null) {
					EventBus.getDefault().post(new RowEvents.PurchaseEvent(si));
					purchased = true;
				}
				
				EventBus.getDefault().post(new MainTabController.TabSelectEvent(mainActivity, MainTabController.TAB_MYALBUM));

				return false;
			}

		});
		CouponManager.launch(mainActivity, params);
	}

	public void bindActivity(MainActivity activity) {
		mainActivity = activity;

		// 432 dp in pixels, e.g. 864 at density 2. It is both the open scroll offset and the
		// divisor in onDraw.
		menuWidth = (int) (432 * ScreenMetrics.density);

		restoreButton = findViewById(R.id.btn_restore);

		parentsButton = findViewById(R.id.btn_parents);
		couponButton = findViewById(R.id.btn_coupon);

		playAllInOrderButton = findViewById(R.id.btn_radio_playall_inorder);
		playAllRandomButton = findViewById(R.id.btn_radio_playall_random);

		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					JSONObject json = new JSONObject();
					json.put("event", "restore_btn");
					json.put("time", WebLogger.currentTimestamp());
					WebLogger.getInstance().enqueueLog(json.toString());
				}
				catch (JSONException e) {
				}
				SoundPlayer.getInstance().play(R.raw.balloon);
				toggleMenu(false);
				mainActivity.restorePurchases(false);
			}
		});

		// The parents and coupon buttons are optional in the layout; restore and both play-mode
		// buttons are required.
		if (parentsButton != null) {
			parentsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						JSONObject json = new JSONObject();
						json.put("event", "go_notice");
						json.put("time", WebLogger.currentTimestamp());
						WebLogger.getInstance().enqueueLog(json.toString());
					}
					catch (JSONException e) {
					}
					SoundPlayer.getInstance().play(R.raw.balloon);
					Intent iPage = new Intent(mainActivity, AboutActivity.class);
					iPage.putExtra("url", BookConfig.getNoticeUrl());
					mainActivity.startActivity(iPage);
				}
			});
		}

		if (couponButton != null) {
			couponButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundPlayer.getInstance().play(R.raw.balloon);
					showCoupon();
				}
			});
		}

		// Keeps exactly one button of the pair selected and saves the choice at once.
		View.OnClickListener playmodeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.getInstance().play(R.raw.balloon);
				if (v == playAllInOrderButton) {
					playAllInOrderButton.setSelected(true);
					playAllRandomButton.setSelected(false);
					setPlayAllMode(getContext(), PlayAllMode.PlayAllInOrder);
				}
				else if (v == playAllRandomButton) {
					playAllInOrderButton.setSelected(false);
					playAllRandomButton.setSelected(true);
					setPlayAllMode(getContext(), PlayAllMode.PlayAllRandom);
				}
			}
		};
		if (getPlayAllMode(getContext()) == PlayAllMode.PlayAllInOrder) {
			playAllInOrderButton.setSelected(true);
			playAllRandomButton.setSelected(false);
		}
		else {
			playAllInOrderButton.setSelected(false);
			playAllRandomButton.setSelected(true);
		}
		playAllInOrderButton.setOnClickListener(playmodeListener);
		playAllRandomButton.setOnClickListener(playmodeListener);

		View v = findViewById(R.id.sv_opt_inner);
		v.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public void toggleMenu(boolean shouldOpen) {
		SoundPlayer.getInstance().play(R.raw.mainbutton);
		animateMenu(shouldOpen, 300);
	}

	/**
	 * The new state is recorded first, and an unchanged state starts nothing. Opening makes the
	 * view visible before scrolling and makes a tap on the first child close the menu.
	 */
	public void animateMenu(boolean shouldOpen, int duration) {
		final boolean oldState = menuOpen;
		menuOpen = shouldOpen;
		if (oldState != menuOpen) {
			if (menuOpen) {
				this.setVisibility(VISIBLE);
				animateScrollTo(menuWidth, 0, duration);

				getChildAt(0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleMenu(false);
					}
				});
			}
			else {
				animateScrollTo(0, 0, duration);
			}
		}
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	/**
	 * Returns early once idle, so the hide and notifyAdapter step runs once per finished
	 * animation. Only the x offset is scrolled.
	 */
	@Override
	public void computeScroll() {

		if (scroller.isFinished()) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			int oldX = getScrollX(), oldY = getScrollY();
			int x = scroller.getCurrX();
			if (oldX != x || oldY != oldY) {
				scrollTo(x, oldY);
			}
			invalidate();
		}
		if (scroller.isFinished()) {
			if (!menuOpen) {
				setVisibility(INVISIBLE);
			}
			mainActivity.notifyAdapter();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Alpha is scrollX*150/menuWidth capped at 255: fully open gives 150, and halfway gives
		// 75. menuWidth is 0 until bindActivity sets it.
		int alpha = Math.min(255, getScrollX() * 150 / menuWidth);
		canvas.drawColor(Color.argb(alpha, 0, 0, 0));
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
}
