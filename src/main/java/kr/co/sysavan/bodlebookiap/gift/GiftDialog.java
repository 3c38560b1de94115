/*
 * Shows a full-screen gift dialog with one slot per gift held by DataManager, and claims every
 * gift that is due but not yet received as the dialog is built. Each slot shows its day badge and
 * the item's image, downloading the image first if it is missing. Gifts that are not yet due are
 * tinted pale. Due gifts reveal a check mark after a staggered delay, and gifts claimed in this
 * session keep animating that check. A sound plays when the dialog opens and is released in
 * onStop. The whole layout is scaled from a 768-unit design to the screen's shorter side.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.AnimationCycler;
import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.ContentDownloader;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.sspatcher.Logger;

public class GiftDialog extends Dialog {
    private MediaPlayer mediaPlayer;

    public GiftDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    private void close() {
        dismiss();
    }

    /**
     * Returns true as soon as one gift is due and not yet owned, and false when the gift list is
     * empty.
     */
    public static boolean hasReadyGift() {
        boolean ret = false;
        for (GiftItem gift : DataManager.getInstance().gifts) {
            if (gift.isDue() && !gift.isReceived()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_dialog);

        RelativeLayout layout = findViewById(R.id.rl_body);
        SSImageView ivBg = findViewById(R.id.iv_gift_bg);
        boolean isSong = BookConfig.currentMode == BookConfig.BookMode.SongMode;
        Context context = getContext();
        ivBg.setImageDrawable(CachedBitmapDrawable.fromResource(
                ImageManager.getInstance(), context.getResources(),
                isSong ? R.drawable.gift_bg_song : R.drawable.gift_bg_story, true, true));

        // Slots are centred in a 744-unit-wide row, 220 units apart. With 3 gifts, leftOffset =
        // (744 - 660 - 10) / 2 = 37, so the slots sit at 37, 257 and 477. Math.max keeps the
        // formula from treating zero gifts as a negative width, although no slots are added in
        // that case.
        int giftCount = DataManager.getInstance().gifts.size();
        int marginInterval = 220;
        int leftOffset = (744 - marginInterval * Math.max(1, giftCount) - 10) / 2;
        int[] dayIconIds = new int[] { R.drawable.gift_day1, R.drawable.gift_day2, R.drawable.gift_day3 };
        for (int i = 0; i < giftCount; ++i) {
            View view = View.inflate(context, R.layout.gift_dialog_item, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = leftOffset + i * marginInterval;
            params.topMargin = 214;
            view.setLayoutParams(params);

            SSImageView ivDay = view.findViewById(R.id.iv_gift_day);
            // Only the first three slots get a day badge; any later slots keep whatever the item
            // layout provides.
            if (i < dayIconIds.length) {
                ivDay.setImageDrawable(CachedBitmapDrawable.fromResource(
                        ImageManager.getInstance(), context.getResources(), dayIconIds[i], true, true));
            }

            layout.addView(view);

            final SSImageView ivCheck = view.findViewById(R.id.iv_gift_check);
            ivCheck.setVisibility(View.INVISIBLE);

            final GiftItem gift = DataManager.getInstance().gifts.get(i);
            AlbumItem info = DataManager.getInstance().findSong(gift.getItemId());
            // Gifts whose item ID is not found get no icon, tint or check handling at all.
            if (info != null) {
                final ImageView ivGift = view.findViewById(isSong ? R.id.iv_gift_icon_song : R.id.iv_gift_icon_story);
                if (info.isDownloaded()) {
                    ImageLoader.getInstance().displayImage("file://" + info.getImagePath(), ivGift);
                } else {
                    // The callback captures this slot's ImageView, so the image still lands in the
                    // right slot even if the download completes after later slots are built.
                    ContentDownloader.getInstance().download(info, new ContentDownloader.DownloadCallback() {
                        @Override
                        public void onDownloaded(AlbumItem info) {
                            ImageLoader.getInstance().displayImage("file://" + info.getImagePath(), ivGift);
                        }
                    });
                }

                // SRC_ATOP paints the semi-opaque white only over the image's visible pixels,
                // which washes out gifts that are not due yet.
                if (!gift.isDue()) {
                    ivGift.setColorFilter(0xB0FFFFFF, PorterDuff.Mode.SRC_ATOP);
                } else {
                    final AlphaAnimation checkAnimation = new AlphaAnimation(0.0f, 1.0f);
                    checkAnimation.setDuration(1000);

                    // claim() purchases the item as soon as the dialog is created, before the
                    // check mark appears. Only gifts claimed now get the repeating rotate cycle
                    // after the fade-in; gifts received earlier just fade in their check.
                    if (!gift.isReceived()) {
                        gift.claim();
                        checkAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AnimationCycler cycler = new AnimationCycler(ivCheck);
                                cycler.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_1));
                                cycler.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_2));
                                cycler.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_3));
                                // The random offset gives each check a delay between 2000 and 2999
                                // ms, so several checks do not rotate in step.
                                cycler.setDelay(2000 + (new Random()).nextInt(1000));
                                cycler.start();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                    // The reveals are staggered by slot: slot 0 appears after 1000 ms and slot 2
                    // after 2000 ms. The check stays INVISIBLE until then so it does not show
                    // before its fade.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivCheck.setVisibility(View.VISIBLE);
                            ivCheck.startAnimation(checkAnimation);
                        }
                    }, 1000 + i * 500);
                }
            }
        }

        ivBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // MediaPlayer.create returns null when the sound cannot be prepared, so the dialog still
        // opens silently in that case.
        mediaPlayer = MediaPlayer.create(context, R.raw.tv_warp);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                Logger.error("gift", "mediaplayer wasn't able to start");
            }
        }

        // The layout is designed for a 768-unit shorter side. On a 1080-pixel-high landscape
        // screen, for example, everything is scaled by about 1.406.
        float scale = Math.min(ScreenMetrics.width, ScreenMetrics.height) / 768.0f;
        ViewScaler.scaleView(scale, layout, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        // Back closes the dialog through the same path as tapping the background.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("kkk", "GiftDialog.onStop()");
        // The player is released and set to null, so a second onStop does not touch a released
        // player.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.error("gift", "attempted to call stop() prior to initialization");
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
