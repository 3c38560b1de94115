/*
 * Renders the playground's combined banner-and-grid row in a RecyclerView. Each holder wraps a
 * PlaygroundBannerView with an image pager of banners on top and two rows of four app cells below.
 * AppItemList.bindTo feeds the holder its banner list and eight slots; bind loads the pager once
 * and rebinds the grid on every call. Taps on cells go through reused click listeners that receive
 * the current item on each bind. Taps on the pager post an AppClickEvent on EventBus for the
 * banner on screen, and once started the pager advances itself while it has window focus.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kr.co.sysavan.bodlebookiap.DataModels;
import kr.co.sysavan.bodlebookiap.ImagePagerAdapter;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundBannerView;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundItemView;
import kr.co.sysavan.sspatcher.FileHelper;

import org.greenrobot.eventbus.EventBus;

public class AppItemAdapter implements AdapterDelegate {
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same holder. Binding casts the item to AppItemList, so only
        // that item type may be routed here.
        return new PlaygroundViewHolder(new PlaygroundBannerView(parent.getContext()));
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {}

    @Override
    public void bindViewHolder(ListItem dataItem, RecyclerView.ViewHolder holder) {
        ((AppItemList) dataItem).bindTo((PlaygroundViewHolder) holder);
    }

    /**
     * Keeps eight cell views and their listeners for reuse across binds, plus the pager and its
     * auto-scroll task.
     */
    public static class PlaygroundViewHolder extends RecyclerView.ViewHolder {
        // top row
        private PlaygroundItemView[] topRow = new PlaygroundItemView[PlaygroundViewHolder.ROW_SIZE];
        // bottom row
        private PlaygroundItemView[] bottomRow = new PlaygroundItemView[PlaygroundViewHolder.ROW_SIZE];

        /**
         * One listener per cell: top row at indexes 0–3 and bottom row at 4–7, matching the layout
         * of the slots array.
         */
        private AppRowAdapterFactory.AppItemClickListener[] listeners
                = new AppRowAdapterFactory.AppItemClickListener[PlaygroundViewHolder.ROW_SIZE * 2];
        private PlaygroundBannerView container;
        private ImagePagerAdapter adapter;
        /**
         * The banners whose images the pager shows, in page order.
         */
        private List<AppItem> pagerBanners = new ArrayList<>();
        private ViewPager viewPager;
        private Runnable autoScroll;
        private static final int ROW_SIZE = 4;

        public PlaygroundViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));

            container = (PlaygroundBannerView) itemView;
            viewPager = itemView.findViewById(R.id.vp_playground_banner);

            // Listeners are created once and only retargeted through setItem, so cell views never
            // need new click handlers.
            for (int i = 0; i < listeners.length; ++i) {
                listeners[i] = new AppRowAdapterFactory.AppItemClickListener();
            }

            Context context = itemView.getContext();
            for (int i = 0; i < ROW_SIZE; ++i) {
                topRow[i] = new PlaygroundItemView(context);
                topRow[i].setOnClickListener(listeners[i]);

                bottomRow[i] = new PlaygroundItemView(context);
                bottomRow[i].setOnClickListener(listeners[i + ROW_SIZE]);
            }

            adapter = new ImagePagerAdapter();
            adapter.setOnImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pager's current position indexes the banners that have a page.
                    EventBus.getDefault().post(new PlaygroundEventSubscriber.AppClickEvent(view.getContext(),
                            pagerBanners.get(viewPager.getCurrentItem()),
                            "banner"));
                }
            });
            viewPager.setAdapter(adapter);

            // Reposts itself only while the pager has window focus and at least one page. Once
            // either fails, it stops until a later loadBanners posts it again.
            autoScroll = new Runnable() {
                public void run() {
                    if (viewPager.hasWindowFocus() && adapter.getCount() > 0) {
                        // Wraps to the first page, e.g. with 3 pages while on page 2 it goes to
                        // (2+1)%3 = 0.
                        final int currentItem = (viewPager.getCurrentItem() + 1) % adapter.getCount();
                        viewPager.setCurrentItem(currentItem, true);
                        viewPager.postDelayed(this, 6000);
                    }
                }
            };
        }

        /**
         * Returns early once any page exists, so banners passed on later binds are ignored. A list
         * with no downloaded images leaves the pager empty and is retried on the next bind.
         */
        private void loadBanners(List<AppItem> banners) {
            if (adapter.getCount() > 0) {
                return;
            }

            for (AppItem i : banners) {
                DataModels.DownloadItem image = i.image;
                // Banners without a downloaded image get no page.
                if (image != null && image.localPath != null) {
                    String src = "file://" + FileHelper.getInstance().getInternalPath(i.image.localPath);
                    adapter.addImage(src);
                    pagerBanners.add(i);
                }
            }

            adapter.notifyDataSetChanged();
            if (adapter.getCount() > 0) {
                // Starts on a random page among those loaded.
                viewPager.setCurrentItem(new Random().nextInt(adapter.getCount()));
            }
            // Posting here is what starts the scroll loop: the first move comes after 3 s, later
            // ones every 6 s.
            viewPager.postDelayed(autoScroll, 3000);
        }

        /**
         * Maps item flags to cell badges: promoted shows best, pinned shows ready, featured shows
         * event, hidden shows new. An app that is not installed shows the download state and icon.
         */
        private void bindItem(PlaygroundItemView target, AppItem item) {
            target.setAppName(item.name);
            target.setBestVisible(item.isPromoted());
            target.setReadyVisible(item.isPinned());
            target.setDownloadState(!item.isInstalled());
            target.setIconVisible(!item.isInstalled());
            target.setEventVisible(item.isFeatured());
            target.setNewVisible(item.isHidden());

            // Installed apps use the image as the background, others as the icon with the background
            // cleared; item.image must not be null.
            if (item.isInstalled()) {
                target.setBackgroundImage("file://" + FileHelper.getInstance().getInternalPath(item.image.localPath));
            } else {
                target.setIconImage("file://" + FileHelper.getInstance().getInternalPath(item.image.localPath));
                target.setBackgroundImage(null);
            }
        }

        /**
         * items must hold at least eight entries: index i fills the top cell and i + ROW_SIZE the
         * bottom one. Cells are removed and re-added in order on each bind. A null slot resets its
         * cell and makes it unclickable, while its listener keeps the previous item.
         */
        private void bindRows(AppItem[] items) {
            container.clearRows();

            for (int i = 0; i < ROW_SIZE; ++i) {
                if (items[i] != null) {
                    bindItem(topRow[i], items[i]);
                    listeners[i].setItem(items[i]);
                    topRow[i].setClickable(true);
                } else {
                    topRow[i].setClickable(false);
                    topRow[i].reset();
                }
                container.addToFirstRow(topRow[i]);

                int bottom = i + ROW_SIZE;
                if (items[bottom] != null) {
                    bindItem(bottomRow[i], items[bottom]);
                    listeners[bottom].setItem(items[bottom]);
                    bottomRow[i].setClickable(true);
                } else {
                    bottomRow[i].setClickable(false);
                    bottomRow[i].reset();
                }
                container.addToSecondRow(bottomRow[i]);
            }
        }

        /**
         * Banners load before rows; the pager part takes effect only on the first bind that has
         * downloaded images.
         */
        public void bind(List<AppItem> banners, AppItem[] items) {
            loadBanners(banners);
            bindRows(items);
        }
    }
}
