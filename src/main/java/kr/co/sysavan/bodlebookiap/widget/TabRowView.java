/*
 * Top tab bar with three tab buttons, a menu button, an added-count badge, a store name label and
 * two notice images, all scaled by ScreenMetrics.scale. The constructor picks song or story
 * drawables and layout from BookConfig.currentMode and wires every child. TabRowDelegate then
 * drives the view through the setters on each bind. While attached, the view listens on the
 * default EventBus: a ShowNoticeEvent fades the songs notice in, holds it about two seconds and
 * fades it out. setTab swaps a single tab image rather than toggling buttons.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ThemeResources;
import kr.co.sysavan.bodlebookiap.ViewScaler;
import kr.co.sysavan.bodlebookiap.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TabRowView extends RelativeLayout {

    /**
     * These values index into tabDrawableIds, and setTab accepts only these three.
     */
    public final static int TAB_MY_ALBUM = 0;
    public final static int TAB_PLAYGROUND = 1;
    public final static int TAB_STORE = 2;

    /**
     * Computed once when the class is initialized, so ScreenMetrics.scale must already be set by
     * then. With scale 0.5, the row is 106 pixels tall.
     */
    private static final int TAB_HEIGHT = (int) (212 * ScreenMetrics.scale);
    /**
     * Holds one background image per tab, in TAB_ constant order, chosen for the current book
     * mode.
     */
    private int[] tabDrawableIds;

    private View myAlbumButton;
    private View playgroundButton;
    private View storeButton;
    private ImageView tabImage;

    private View addCountContainer;
    private TextView addCountText;

    private View menuButton;

    private ImageView songsNoticeImage;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private ImageView storeNoticeImage;

    private int currentTab = TAB_MY_ALBUM;

    public TabRowView(Context context) {
        this(context, null);
    }

    public TabRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] tabs_song = {
                R.drawable.menu_bg_top_1_song_pad,
                R.drawable.menu_bg_top_2_song_pad,
                R.drawable.menu_bg_top_3_song_pad,
        };
        int[] tabs_story = {
                R.drawable.menu_bg_top_1_story_pad,
                R.drawable.menu_bg_top_2_story_pad,
                R.drawable.menu_bg_top_3_story_pad,
        };
        // The mode is read only here, so a view built before a mode change keeps the old drawables
        // and layout.
        tabDrawableIds = (BookConfig.currentMode == BookConfig.BookMode.SongMode) ? tabs_song : tabs_story;
        LayoutInflater.from(context).inflate((BookConfig.currentMode == BookConfig.BookMode.SongMode) ? R.layout.row_tab : R.layout.row_tab_story, this, true);

        ImageView background = findViewById(R.id.background);
        LayoutParams tabLayout = new LayoutParams(LayoutParams.MATCH_PARENT, TAB_HEIGHT);
        background.setLayoutParams(tabLayout);
        ThemeResources.getInstance().loadTopBackground(background);

        tabImage = findViewById(R.id.tab);
        tabImage.setImageResource(tabDrawableIds[currentTab]);
        tabImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, TAB_HEIGHT));
        // Fixes this row and both full-width layers to TAB_HEIGHT. ItemAdapter's TabRowViewHolder
        // later replaces the row's own parameters with RecyclerView ones that use content height.
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, TAB_HEIGHT));
        ThemeResources.getInstance().applyBackgroundColor(this);

        myAlbumButton = findViewById(R.id.button_myalbum);
        // Each tab button carries this row as its tag, so a shared click listener can reach the
        // row from the clicked view.
        myAlbumButton.setTag(this);
        ViewScaler.scaleView(ScreenMetrics.scale, myAlbumButton, true);

        playgroundButton = findViewById(R.id.button_playground);
        playgroundButton.setTag(this);
        ViewScaler.scaleView(ScreenMetrics.scale, playgroundButton, true);

        storeButton = findViewById(R.id.button_store);
        storeButton.setTag(this);
        ViewScaler.scaleView(ScreenMetrics.scale, storeButton, true);

        addCountContainer = findViewById(R.id.rl_addcnt);
        addCountText = addCountContainer.findViewById(R.id.tv_cnt);
        ViewScaler.scaleView(ScreenMetrics.scale, addCountContainer, true);

        songsNoticeImage = findViewById(R.id.iv_select_songs_notice);
        ViewScaler.scaleView(ScreenMetrics.scale, songsNoticeImage, true);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("drawable://" + R.drawable.album_select_songs_notice, songsNoticeImage);
        // The animations must exist before any ShowNoticeEvent calls showSongsNotice.
        initAnimations();

        storeNoticeImage = findViewById(R.id.iv_go_store_notice);
        ViewScaler.scaleView(ScreenMetrics.scale, storeNoticeImage, true);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("drawable://" + R.drawable.album_add_song_notice, storeNoticeImage);

        menuButton = findViewById(R.id.iv_btn_menu);
        ViewScaler.scaleView(ScreenMetrics.scale, menuButton, true);

        TextView storeNameText = findViewById(R.id.tv_store_name);
        storeNameText.setVisibility(View.VISIBLE);
        applyStoreName(storeNameText);
        ViewScaler.scaleView(ScreenMetrics.scale, storeNameText, true);
    }

    /**
     * Picks the label from BookConfig.purchaseInfo. The first branch, taken when
     * BookConfig.pendingUrl equals "ko" ignoring case, covers four stores and the second covers
     * two. Any other value leaves the label blank.
     */
    private void applyStoreName(TextView textView) {
        String storeName = "";
        if ("ko".equalsIgnoreCase(BookConfig.pendingUrl)) {
            switch (BookConfig.purchaseInfo) {
                case GoogleStoreV3:
                    storeName = "구글플레이";
                    break;
                case SKTStore:
                    storeName = "티스토어";
                    break;
                case AmazonStore:
                    storeName = "아마존";
                    break;
                case SamsungStore:
                    storeName = "삼성스토어";
                    break;
            }
        } else {
            switch (BookConfig.purchaseInfo) {
                case GoogleStoreV3:
                    storeName = "GooglePlay";
                    break;
                case AmazonStore:
                    storeName = "Amazon";
                    break;
            }
        }
        textView.setText(storeName);
    }

    private void initAnimations() {
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fade the notice out again two seconds after it has faded in.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the fade-out if the notice was hidden or another animation on it
                        // is still running, such as a fade-in restarted during the wait. That
                        // fade-in's end schedules its own fade-out.
                        if (songsNoticeImage.getVisibility() == View.VISIBLE &&
                                (songsNoticeImage.getAnimation() == null ||
                                        (songsNoticeImage.getAnimation() != null && songsNoticeImage.getAnimation().hasEnded()))) {
                            songsNoticeImage.startAnimation(fadeOutAnimation);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the notice's space in the layout so the row
                // does not shift; the visibility setters below follow the same rule.
                songsNoticeImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Starts the notice sequence: visible, fade in, wait, fade out, then invisible.
     */
    public void showSongsNotice() {
        songsNoticeImage.setVisibility(View.VISIBLE);
        songsNoticeImage.startAnimation(fadeInAnimation);
    }

    public void setAddCountVisible(boolean visible) {
        addCountContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setStoreNoticeVisible(boolean visible) {
        storeNoticeImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setMenuVisible(boolean visible) {
        menuButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // Registered while attached, so a ShowNoticeEvent reaches only the rows on screen.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration requires the @Subscribe method below. Unregistering in onDetachedFromWindow
        // stops the bus from holding and calling a detached row.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onEvent(ShowNoticeEvent event) {
        showSongsNotice();
    }

    public void setAddCount(int cnt) {
        // The count is shown as plain decimal text. Visibility is set separately by
        // setAddCountVisible.
        addCountText.setText(String.valueOf(cnt));
    }

    public void setOnMenuClickListener(OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public void setOnTabClickListener(OnClickListener listener) {
        // One listener serves all three buttons. It can tell them apart by view and reach this row
        // through the tag.
        myAlbumButton.setOnClickListener(listener);
        playgroundButton.setOnClickListener(listener);
        storeButton.setOnClickListener(listener);
    }

    public void setTab(int i) {
        // Out-of-range values are ignored: setTab(3) or setTab(-1) leaves the current image.
        if (0 > i || 2 < i) {
            return;
        }
        // Rebinding with the same tab skips reloading the image. From tab 0, setTab(2) swaps in
        // the third drawable.
        if (currentTab == i) {
            return;
        }
        currentTab = i;
        tabImage.setImageResource(tabDrawableIds[i]);
    }

    /**
     * Empty marker event. Posting it to the default EventBus makes every attached tab row show the
     * songs notice.
     */
    public static class ShowNoticeEvent {
    }
}
