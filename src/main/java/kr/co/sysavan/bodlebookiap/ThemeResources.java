package kr.co.sysavan.bodlebookiap;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ThemeResources {

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_HALLOWEEN = 1;
    public static final int THEME_CHRISTMAS = 2;

    private static ThemeResources instance = null;

    private int theme = 0;

    private int[] songCovers = {
            R.drawable.cover_song, R.drawable.cover_song_halloween,
            R.drawable.cover_song_christmas};

    private int[] storyCovers = {
            R.drawable.cover_story, R.drawable.cover_story_halloween,
            R.drawable.cover_story_christmas};

    /**
     * The default entry is chosen from BookConfig.currentMode when the singleton is first created,
     * so later mode changes do not alter it.
     */
    private int[] topBackgrounds = {
            BookConfig.currentMode == BookConfig.BookMode.SongMode ? R.drawable.my_bg_top_song
                    : R.drawable.my_bg_top_story,
            R.drawable.my_bg_top_halloween,
            R.drawable.my_bg_top_christmas,
    };

    private int[] backgroundColors = {
            R.color.background_color_normal,
            R.color.background_color_halloween,
            R.color.background_color_christmas};

    private int[] bottomBackgrounds = {
            R.drawable.my_bg_bottom_1024,
            R.drawable.my_bg_bottom_halloween_1024,
            R.drawable.my_bg_bottom_christmas,
    };

    private int[] bottomHeights = {
            287, 278, 278
    };

    private int[] bottomPads = {
            R.drawable.menu_bg_bottom_pad, R.drawable.menu_bg_bottom_pad,
            R.drawable.menu_bg_bottom_pad,
    };

    private int[] offsets = {
            146, 146, 146
    };

    private ThemeResources() {
    }

    public static ThemeResources getInstance() {
        if (instance == null)
            instance = new ThemeResources();

        return instance;
    }

    /**
     * The cases are not in numeric order: theme 1 plays bgm3 and theme 2 plays bgm2, while any
     * other value keeps the default bgm.
     */
    public int getBgmRes() {
        int resId = R.raw.bgm;

        switch (theme) {
            case THEME_DEFAULT:
                resId = R.raw.bgm;
                break;
            case THEME_HALLOWEEN:
                resId = R.raw.bgm3;
                break;
            case THEME_CHRISTMAS:
                resId = R.raw.bgm2;
                break;
        }
        return resId;
    }

    /**
     * No range check is made; a theme outside 0..2 makes every array-based getter throw
     * ArrayIndexOutOfBoundsException, while getBgmRes falls back to the default track.
     */
    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void applyBackgroundColor(View menuRoot) {
        menuRoot.setBackgroundColor(menuRoot.getResources().getColor(backgroundColors[theme]));
    }

    public void loadBottomBackground(ImageView imageView) {
        ImageLoader.getInstance().displayImage("drawable://" + bottomBackgrounds[theme], imageView);
    }

    public int getBottomHeight() {
        return bottomHeights[theme];
    }

    public void loadBottomPad(ImageView imageView) {
        ImageLoader.getInstance().displayImage("drawable://" + bottomPads[theme], imageView);
    }

    public int getOffset() {
        return offsets[theme];
    }

    public void loadCoverImage(ImageView imageView) {
        // Unlike topBackgrounds, the song or story covers are chosen from the mode at each call.
        int[] datas = BookConfig.currentMode == BookConfig.BookMode.SongMode ? songCovers : storyCovers;
        ImageLoader.getInstance().displayImage("drawable://" + datas[theme], imageView);
    }

    public void loadTopBackground(ImageView imageView) {
        ImageLoader.getInstance().displayImage("drawable://" + topBackgrounds[theme], imageView);
    }
}
