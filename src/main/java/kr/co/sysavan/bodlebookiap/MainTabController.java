/*
 * Drives the main screen's tabs through one shared list adapter that holds a tab row first, then
 * the chosen tab's page content, then a banner. The constructor adds the tab row, builds the three
 * pages and registers with EventBus. Taps on the row and posted TabSelectEvents both end in
 * showTab. showTab records the selection in SessionState, initializes a page only while its flag
 * is set, and rebuilds the list. Time spent in the playground tab is measured from entering it to
 * leaving it and queued to WebLogger.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.view.View;

import app.promo.SoundPlayer;

import kr.co.sysavan.bodlebookiap.album.AlbumListPresenter;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundEventSubscriber;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundItemList;
import kr.co.sysavan.bodlebookiap.product.StoreAdapterBinder;
import kr.co.sysavan.bodlebookiap.widget.AdapterBinder;
import kr.co.sysavan.bodlebookiap.widget.BannerItem;
import kr.co.sysavan.bodlebookiap.widget.ItemAdapter;
import kr.co.sysavan.bodlebookiap.widget.TabRowItem;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;
import kr.co.sysavan.sspatcher.WebLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabController {
    private ItemAdapter navBar;
    public static final int TAB_MYALBUM = 0;
    public static final int TAB_PLAYGROUND = 1;
    public static final int TAB_STORE = 2;
    public static final int TAB_FOURTH = 3;

    /**
     * Appended after every tab's content, so it is always the last list item.
     */
    private BannerItem tabItems = new BannerItem();
    /**
     * Indexed by TAB_MYALBUM, TAB_PLAYGROUND and TAB_STORE (0 to 2); showTab and refreshTab use
     * the given index directly.
     */
    private AdapterBinder[] tabPages = new AdapterBinder[3];

    public static class TabSelectEvent {
        private int tabIndex;
        private Context context;
        public TabSelectEvent(Context context, int tabIndex) {
            this.context = context;
            this.tabIndex = tabIndex;
        }

        /**
         * Called from onEvent, so any code can switch tabs by posting this event without holding a
         * reference to the controller.
         */
        private void dispatch(MainTabController p) {
            p.showTab(context, tabIndex);
        }
    }

    /**
     * Set whenever the playground tab is entered; the click listener subtracts it from the current
     * time when the user leaves that tab.
     */
    private double lastPlaygroundStartMillis;
    public MainTabController(ItemAdapter itemAdapter, final Context context, View.OnClickListener purchaseClickListener) {
        navBar = itemAdapter;
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default click sound; only the playground button replaces it.
                int soundzone = R.raw.mainbutton;
                TabRowView view = (TabRowView)v.getTag();
                int newTab = 0;

                if (v.getId() == R.id.button_myalbum) {
                    newTab = MainTabController.TAB_MYALBUM;
                    SessionState.getInstance().setCount(0);
                } else if (v.getId() == R.id.button_playground) {
                    soundzone = R.raw.enter_playground;
                    newTab = MainTabController.TAB_PLAYGROUND;
                    EventBus.getDefault().post(new PlaygroundEventSubscriber.ShowCountEvent());
                } else {
                    newTab = MainTabController.TAB_STORE;
                }

                // This runs before showTab, which overwrites the last index and would hide which
                // tab is being left. Example: leaving the playground 90 seconds after entering it
                // logs tts 90000.
                if (SessionState.getInstance().getLastIndex() != newTab) {
                    if (newTab == MainTabController.TAB_PLAYGROUND) {
                        lastPlaygroundStartMillis = System.currentTimeMillis();
                    }
                    if (SessionState.getInstance().getLastIndex() == MainTabController.TAB_PLAYGROUND) {
                        double millisElapsed = System.currentTimeMillis() - lastPlaygroundStartMillis;
                        // A non-positive elapsed time is not logged, and a JSON failure drops only
                        // this one log entry.
                        if (millisElapsed > 0.0)
                            try {
                                JSONObject json = new JSONObject();
                                json.put("event", "playground_play_time");
                                json.put("tts", millisElapsed);
                                WebLogger.getInstance().enqueueLog(json.toString());
                            } catch (JSONException e) {
                            }
                    }
                }

                // Order: update the row's highlight, then rebuild the page content, then play the
                // sound.
                view.setTab(newTab);
                showTab(context, newTab);
                SoundPlayer.getInstance().play(soundzone);
            }
        };

        TabRowItem tabRowItem = new TabRowItem(tabClickListener, purchaseClickListener);

        // The tab row must be the first item, because clearItemsExceptFirst keeps it on every tab
        // change.
        navBar.addItem(tabRowItem);

        // Array positions match the TAB_ constants, and showTab relies on that.
        tabPages[0] = new AlbumListPresenter(context, this);
        tabPages[1] = new PlaygroundItemList(context);
        tabPages[2] = new StoreAdapterBinder(context);

        // From here on, onEvent receives each posted TabSelectEvent.
        EventBus.getDefault().register(this);
    }

    // 탭 선택 처리
    public void showTab(Context context, int newTabIndex) {
        // Analytics and the playground start time update only when the tab actually changes;
        // selecting the current tab again just rebuilds the list.
        if (SessionState.getInstance().getLastIndex() != newTabIndex) {
            if (newTabIndex == TAB_PLAYGROUND) {
                lastPlaygroundStartMillis = System.currentTimeMillis();
            }
            AnalyticsLogger.getInstance().logMainTabClick(newTabIndex);
            SessionState.getInstance().setLastIndex(newTabIndex);
        }
        navBar.clearItemsExceptFirst();
        // A page is initialized only while its SessionState flag is set, and the flag is then
        // cleared so later visits reuse its content. refreshTab initializes regardless of the
        // flag.
        if (SessionState.getInstance().isFlagSet(newTabIndex)) {
            tabPages[newTabIndex].initialize(context);
            SessionState.getInstance().clearFlag(newTabIndex);
        }

        // 어댑터 설정
        tabPages[newTabIndex].bindAdapter(navBar);

        // 작은 배너 표시
        navBar.addItem(tabItems);
        // One notification after the whole list is rebuilt: tab row, page items, banner.
        navBar.notifyDataSetChanged();
    }

    // 지정한 탭의 내용을 다시 초기화
    public void refreshTab(Context context, int index) {
        tabPages[index].initialize(context);
    }

    @Subscribe
    public void onEvent(TabSelectEvent event) {
        event.dispatch(this);
    }
}
