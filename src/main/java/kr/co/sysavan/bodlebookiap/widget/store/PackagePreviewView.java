/*
 * Shows a package preview panel: a video area backed by a SurfaceView and MediaPlayer, a cover
 * image until playback begins, and title, description, price and like-count fields. It also holds
 * a horizontal RecyclerView of items whose selected entry is marked by PreviewItemDecoration.
 * playPreview can arrive before the surface exists, so it stores the request in pendingSource and
 * startPosition, and surfaceCreated replays it. Playback runs through prepareAsync to onPrepared,
 * which seeks, starts and hides the cover, then to onCompletion, which shows the end message.
 * After release frees the player, the next playPreview builds a new one.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;

public class PackagePreviewView extends RelativeLayout implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final int previewHeight = 304;
    /**
     * Song mode uses a square 304 x 304 frame; other modes use 248 wide by 304 high. These sizes
     * set the selection icon's size.
     */
    private static final int previewWidth = BookConfig.currentMode == BookConfig.BookMode.SongMode ? previewHeight : 248;
    private MediaPlayer mediaPlayer;
    private int startPosition = 0;
    private boolean surfaceReady = false;
    private String pendingSource;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RecyclerView recyclerView;
    private TextView descriptionText;
    private TextView titleText;
    private TextView priceText;
    private RelativeLayout storeImageLayout;
    private ImageView previewImage;
    private RelativeLayout endMessageLayout;
    private RelativeLayout likeCountLayout;

    /**
     * Spaces the list items apart and draws a selection icon at the item the adapter reports as
     * selected. The RecyclerView's adapter must be a StoreItemAdapter, or the cast in onDraw
     * fails.
     */
    public static class PreviewItemDecoration extends RecyclerView.ItemDecoration {
        private Bitmap icon;
        private Rect iconBounds;

        PreviewItemDecoration(Context context) {
            icon = BitmapFactory.decodeResource(context.getResources(), BookConfig.currentMode == BookConfig.BookMode.SongMode ? R.drawable.package_preview_song_icon_select : R.drawable.package_preview_story_icon_select);
            // The icon is scaled once to the preview frame size; for example, previewScale 0.5 in
            // song mode gives a 152 x 152 bitmap.
            icon = Bitmap.createScaledBitmap(icon, (int) (previewWidth * ScreenMetrics.previewScale), (int) (previewHeight * ScreenMetrics.previewScale), false);
            iconBounds = new Rect(-27, 0, 0, 0);
        }

        /**
         * Compound assignment multiplies each int edge by the float scale and truncates the result
         * back to int.
         */
        private void scaleRect(Rect r) {
            r.top *= ScreenMetrics.previewScale;
            r.left *= ScreenMetrics.previewScale;
            r.right *= ScreenMetrics.previewScale;
            r.bottom *= ScreenMetrics.previewScale;
        }

        @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets a top gap of 30, plus a left gap of 24 for the first item or 15 for
            // the rest, all scaled. For example, previewScale 0.5 gives a top of 15 and a left of
            // 12 or 7 (7.5 truncated).
            outRect.top = 30;
            outRect.left = parent.getChildAdapterPosition(view) == 0 ? 24 : 15;

            scaleRect(outRect);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int selectedPosition = ((StoreItemAdapter) parent.getAdapter()).getSelectedPosition();

            View selectedView = null;
            int childCount = parent.getChildCount();

            int i;
            for (i = 0; i < childCount; ++i) {

                int index = parent.getChildAdapterPosition(parent.getChildAt(i));
                if (index == selectedPosition) {
                    selectedView = parent.getChildAt(i);
                }
            }

            if (selectedView == null) {
                return;
            }

            iconBounds.right = (int) (previewWidth * ScreenMetrics.previewScale);
            iconBounds.bottom = (int) (previewHeight * ScreenMetrics.previewScale);

            // The icon is drawn 27 scaled units to the left of the selected item and at the top
            // edge of the list.
            int left = selectedView.getLeft() + (int) (-27 * ScreenMetrics.previewScale);
            c.drawBitmap(icon, left, 0, null);
        }
    }

    public PackagePreviewView(Context context) {
        this(context, null);
    }

    public PackagePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PackagePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMediaPlayer();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_package_preview, this, true);

        this.surfaceView = findViewById(R.id.movie);
        // Translucent black (alpha 170 of 255) dims the video area until onPrepared clears it.
        this.surfaceView.setBackgroundColor(Color.argb(170, 0, 0, 0));

        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering this callback is what lets surfaceCreated and surfaceDestroyed drive
        // surfaceReady.
        this.surfaceHolder.addCallback(this);


        this.recyclerView = root.findViewById(R.id.package_preview_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        this.recyclerView.addItemDecoration(new PreviewItemDecoration(context));

        this.descriptionText = findViewById(R.id.title_line1);
        this.titleText = findViewById(R.id.title_line2);
        this.priceText = findViewById(R.id.price);
        this.storeImageLayout = findViewById(R.id.store_image_view);
        this.previewImage = findViewById(R.id.preview_store_image);
        this.endMessageLayout = findViewById(R.id.preview_end_message);
        this.likeCountLayout = findViewById(R.id.like_count_layout);
    }

    private void initMediaPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }

    public void setDescription(String description) {
        this.descriptionText.setText(description);
    }

    public void setTitle(String title) {
        this.titleText.setText(title);
    }

    public void setPriceText(String priceText) {
        this.priceText.setText(priceText);
    }

    public void setOnBuyButtonClickListener(OnClickListener onClickListener) {
        // The price label doubles as the buy button.
        this.priceText.setOnClickListener(onClickListener);
    }

    public void setPreviewImage(String imagePath) {
        ImageLoader.getInstance().displayImage(imagePath, this.previewImage);
    }

    public void playPreview(String source, int startPosition) {
        // The cover image is shown and the end message hidden on every call, even when the request
        // is only deferred.
        storeImageLayout.setVisibility(VISIBLE);
        endMessageLayout.setVisibility(INVISIBLE);
        if (this.surfaceReady == false) {
            // surface가 준비 되지 않은 경우 pending source에 넣어두고 나중에 실행 시킨다.
            pendingSource = source;
            this.startPosition = startPosition;
            return;
        }

        // The null check comes after the surface test, so a null request made before the surface
        // exists clears any pending one.
        if (source == null) {
            return;
        }

        // An existing player is paused and reset so it can take a new data source; a released
        // (null) player is rebuilt with its listeners.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.reset();
        } else {
            initMediaPlayer();
        }

        try {
            // startPosition is kept for onPrepared, which seeks once asynchronous preparation
            // finishes. If setDataSource or prepareAsync fails, the error is only printed and the
            // cover stays up.
            this.startPosition = startPosition;
            this.mediaPlayer.setDisplay(this.surfaceHolder);
            this.mediaPlayer.setDataSource(source);
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLikeCountVisible(boolean visible) {
        likeCountLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }

        return false;
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * After release, isPlaying returns false, pause does nothing and getPlayPosition returns -1.
     * The next playPreview creates a fresh player.
     */
    public void release() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public int getPlayPosition() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        // playPreview runs before pendingSource is cleared. That call leaves pendingSource alone
        // because surfaceReady is already true.
        this.surfaceReady = true;
        if (pendingSource != null) {
            playPreview(pendingSource, this.startPosition);
            pendingSource = null;
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Later playPreview calls are deferred again until a new surface is created.
        this.surfaceReady = false;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        endMessageLayout.setVisibility(VISIBLE);
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        // A start position of 0 or less plays from the beginning. The value is reset to 0 so the
        // seek applies only once.
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
            this.startPosition = 0;
        }
        mp.start();

        // The 300 ms delay keeps the cover and the dim background up briefly after playback
        // starts, then reveals the video.
        postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                surfaceView.setBackgroundColor(Color.TRANSPARENT);
                storeImageLayout.setVisibility(INVISIBLE);
            }
        }, 300);
    }

    @Override // android.media.MediaPlayer.OnVideoSizeChangedListener
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }
}
