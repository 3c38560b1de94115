/*
 * Intro screen that plays a letterboxed intro video, or shows a still image when the video fails,
 * before moving on to the cover screen. onCreate turns the screen size to landscape, lays out the
 * image view and video surface, and stores the skipintro flag, coupon parameters and push message
 * in ScreenMetrics. showDeniedDialog plays the video unless debug mode or skipintro is set.
 * Completion or failure leads through the fallback image to finishIntro. When the inherited
 * permission flow reports its result, handleResult opens CoverActivity 500 ms later and finishes.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspermission.PermissionActivity;

public class IntroView extends PermissionActivity {
    VideoPlayer videoPlayer = null;
    ImageView fallbackImage = null;
    SurfaceView videoSurface = null;

    int introResId = R.raw.intro_1920x1080;
    int fallbackResId = R.drawable.intro_1920x1080;
    /**
     * Static, so the one Handler made on the first onCreate is shared by later instances;
     * onDestroy clears its pending callbacks.
     */
    private static Handler handler;

    /**
     * Sizes the view to the full width at 16:9 and centres it vertically. For example, 2340x1080
     * gives height 1316 and top margin -118, so the image overflows top and bottom. linePadding is
     * (size.x - size.x) / 2, which is 0 up to float rounding.
     */
    private void addFallbackImage(RelativeLayout rootLayout, Point size) {
        fallbackResId = R.drawable.intro_1920x1080;
        int imgHeight = (int)((float) size.x / 1920F * 1080F);
        int vertPadding = (size.y - imgHeight) / 2;
        int linePadding = (size.x - (int)(1920F * ((float) size.x / 1920F))) / 2;

        fallbackImage = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, imgHeight);
        layoutParams.leftMargin = linePadding;
        layoutParams.topMargin = vertPadding;
        fallbackImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fallbackImage.setLayoutParams(layoutParams);
        rootLayout.addView(fallbackImage);
    }

    /**
     * True only when the launch intent's data URI has a skipintro query parameter, whatever its
     * value.
     */
    private boolean hasSkipIntro(Intent intent) {
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        if (uri.getQueryParameter("skipintro") == null) {
            return false;
        }
        return true;
    }

    /**
     * Picks the 2436x1124 video for screens at least 1.8 times wider than tall, else the 1920x1080
     * one, then fits it to the full width and centres it vertically. For example, 2340x1080 (ratio
     * 2.17) gives height 1079 and top margin 0, while 1920x1200 (ratio 1.6) gives height 1080 and
     * top margin 60.
     */
    private void addVideoSurface(RelativeLayout rootLayout, Point size) {
        int width = 1920;
        int height = 1080;

        if ((float) size.x / (float) size.y >= 1.8F) {
            introResId = R.raw.intro_2436x1124;
            width = 2436;
            height = 1124;
        }

        int viewHeight = (int) ((float)size.x / (float)width * (float)height);
        int vertPadding = (size.y - viewHeight) / 2;
        int linePadding = (size.x - (int)((float)width * ((float)size.x / (float)width))) / 2;

        videoSurface = new SurfaceView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, viewHeight);
        layoutParams.leftMargin = linePadding;
        layoutParams.topMargin = vertPadding;
        videoSurface.setLayoutParams(layoutParams);
        rootLayout.addView(videoSurface);
    }

    private void finishWithResult() {
        // Only copies the push_msg extra into ScreenMetrics; the activity keeps running.
        ScreenMetrics.pushMessage = getIntent().getStringExtra("push_msg");
    }

    @Override
    public void handleResult(Result result) {
        // Called when the inherited permission flow completes, and it moves on to the cover
        // screen.
        super.handleResult(result);

        initPermissions();
    }

    private void initPermissions() {
        if (isFinishing()) {
            return ;
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(IntroView.this, CoverActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a CoverActivity already on the stack instead of
                // stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }

        }, 500);
    }

    private void showDeniedDialog() {
        // Plays the intro video, or goes straight to finishIntro in debug mode or with skipintro.
        // The error listener returns false, so MediaPlayer then calls the completion listener,
        // which sees videoOk false and shows the fallback image. If playRawResource reports
        // failure, the fallback shows at once. Playback starts 500 ms later on the handler.
        if (BookConfig.debugMode || ScreenMetrics.skipIntro) {
            finishIntro();
            return ;
        }

        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer(videoSurface);
        }

        videoPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (ScreenMetrics.videoOk) {
                    finishIntro();
                } else {
                    showFallbackImage();
                }
            }

        });
        videoPlayer.setErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ScreenMetrics.videoOk = false;
                return false;
            }

        });

        handler.postDelayed(new Runnable() {
            public void run() {
                if (!videoPlayer.playRawResource(IntroView.this, introResId)) {
                    ScreenMetrics.videoOk = false;
                    showFallbackImage();
                }
            }
        }, 500);
    }

    /**
     * Shows the fallback still above the video surface, then calls finishIntro after 2.5 s. If the
     * image view was never created, only the delay applies.
     */
    private void showFallbackImage() {
        if (fallbackImage != null) {
            fallbackImage.setImageDrawable(CachedBitmapDrawable.fromResource(ImageManager.getInstance(),
                getResources(), fallbackResId, false, true));
            fallbackImage.bringToFront();
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                finishIntro();
            }
        }, 2500);
    }

    private void finishIntro() {
        showPermissionDialog();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_view);
        AnalyticsLogger.getInstance().logScreenView("Intro");

        RelativeLayout rootLayout = findViewById(R.id.rl_root);
        if (handler == null) {
            handler = new Handler();
        }

        // Swaps a portrait size so x is the longer side; for example, 1080x2340 becomes 2340x1080.
        Point size = new Point(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (size.y > size.x) {
            int width = size.x;
            size.x = size.y;
            size.y = width;
        }

        // The fallback image is added before the surface, so it sits beneath the surface until
        // bringToFront.
        addFallbackImage(rootLayout, size);
        addVideoSurface(rootLayout, size);
        ShareGiftManager.handleGiftIntent(this);

        // Must be set before showDeniedDialog, which reads it.
        ScreenMetrics.skipIntro = hasSkipIntro(getIntent());
        ScreenMetrics.pendingCouponParams = CouponManager.parseIntent(getIntent());

        if (BookConfig.testMode) {
            Logger.enabled = true;
        }

        finishWithResult();
        showDeniedDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Steps still waiting on the handler would use the released player or start the next
        // screen from this one.
        handler.removeCallbacksAndMessages(null);

        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides system UI again each time the screen returns to the foreground.
        Prefs.hideSystemUi(getWindow().getDecorView());
    }

}
