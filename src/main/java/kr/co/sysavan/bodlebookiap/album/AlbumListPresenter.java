/*
 * Builds the album tab's list rows and hands them to an ItemAdapter. The first rows hold three
 * control buttons, an optional image, gift events, the selected books and four fading filler
 * cells, cut into rows of up to five. Bought books outside the selection follow under a separator
 * row. SessionState's active flag marks selection mode: a long click on the select button turns it
 * on, and a click turns it off and saves. While it is on, play-all toggles select-all instead of
 * playing.
 */
package kr.co.sysavan.bodlebookiap.album;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.SessionState;
import kr.co.sysavan.bodlebookiap.album.row.AlphaElement;
import kr.co.sysavan.bodlebookiap.album.row.AlbumItemElement;
import kr.co.sysavan.bodlebookiap.album.row.ClickElement;
import kr.co.sysavan.bodlebookiap.album.row.ClickListenerItem;
import kr.co.sysavan.bodlebookiap.album.row.ClickLongClickElement;
import kr.co.sysavan.bodlebookiap.album.row.Element;
import kr.co.sysavan.bodlebookiap.album.row.ElementGroup;
import kr.co.sysavan.bodlebookiap.album.row.GiftItemElement;
import kr.co.sysavan.bodlebookiap.album.row.ImageElement;
import kr.co.sysavan.bodlebookiap.album.row.SecondRowType;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.bodlebookiap.widget.AdapterBinder;
import kr.co.sysavan.bodlebookiap.widget.ItemAdapter;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;
import kr.co.sysavan.sspatcher.WebLogger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListPresenter implements AdapterBinder {

    private MainTabController tabController;
    /**
     * All bought book ids in sorted order, reloaded on each initialize; the saved selection itself
     * lives in MyAlbumStore.
     */
    private List<Integer> selectedIds;
    private List<ListItem> items = new ArrayList<>();
    private PlayAllClickListener playAllListener;
    private SelectClickListener selectListener;
    private LongClickListener longClickListener;
    private AddMoreClickListener addMoreListener;


    public AlbumListPresenter(Context context, MainTabController tabController) {
        // The selection is loaded before initialize because createRows and fillRows both read it;
        // load needs the context stored earlier by MyAlbumStore.init.
        MyAlbumStore.load();
        this.tabController = tabController;
        playAllListener = new PlayAllClickListener();
        selectListener = new SelectClickListener();
        longClickListener = new LongClickListener();
        addMoreListener = new AddMoreClickListener();
        initialize(context);
    }


    /**
     * Consumes the list until it is empty, one row of up to five cells at a time. It then appends
     * a separator and the rows of bought books that are not selected, and adds the separator only
     * when there is at least one such book.
     */
    private void fillRows(List<Element> list) {
        while (list.size() > 0) {
            items.add(buildRow(list));
        }
        List<Integer> unselected = MyAlbumStore.getUnselected(selectedIds);
        if (unselected.size() > 0) {
            items.add(new SecondRowType());
            list = toRows(unselected);
            while (list.size() > 0) {
                items.add(buildRow(list));
            }

        }
    }

    private void addItems(DataManager manager, List<Element> list, List<Integer> idList) {
        for (int id : idList) {
            list.add(new AlbumItemElement(manager.findSong(id)));
        }
    }
    private List<Element> toRows(List<Integer> idList) {
        List<Element> list = new ArrayList<>();
        addItems(DataManager.getInstance(), list, idList);
        addPadding(list);
        return list;
    }

    /**
     * Takes up to five elements from the front of the list. An ImageElement closes the row early,
     * and when the list runs out the row is topped up with AlphaElement(0). For example, two
     * remaining books give a row of two books plus three alpha-0 cells.
     */
    private ElementGroup buildRow(List<Element> list) {
        ElementGroup row = new ElementGroup();
        for (int i = 0; i < 5; i++) {
            if (list.size() > 0) {
                Element element = list.remove(0);
                row.add(element);
                if (element instanceof ImageElement) return row;
            } else {
                row.add(new AlphaElement(0));
            }
        }
        return row;
    }

    /**
     * Appends four cells with alpha 255, 191, 127 and 63 (255 × 0.75 = 191.25 truncated, and so
     * on), so the grid fades out after the last book.
     */
    private void addPadding(List<Element> list) {
        for (int i = 0; i < 4; i++) {
            int alpha = (int) (255 * (1f - 0.25f * i));
            list.add(new AlphaElement(alpha));
        }
    }

    @Override
    public void initialize(Context context) {
        // Clearing first lets initialize run again, for example after leaving selection mode,
        // without duplicating rows.
        items.clear();

        // This must be set before fillRows, which uses it to find the unselected bought books.
        selectedIds = DataManager.getInstance().getBoughtIdsSorted();
        List<Element> list = createRows(context);

        fillRows(list);
    }

    @Override
    public void bindAdapter(ItemAdapter adapter) {
        if (items == null) return;
        if (adapter == null) return;
        // Items are appended without clearing the adapter, so binding the same adapter twice adds
        // every row twice.
        for (ListItem item : items) {
            adapter.addItem(item);
        }
        // The listeners keep this adapter to refresh the list; until bindAdapter runs their
        // adapter field is null.
        playAllListener.setAdapter(adapter);
        selectListener.setAdapter(adapter);
        longClickListener.setAdapter(adapter);
        adapter.notifyItemRangeInserted(1, items.size());
    }

    /**
     * Element order fixes the layout: play-all, select and add-more buttons come first, then the
     * image cell outside SongMode (which makes buildRow end the first row there), then gift
     * events, the selected books in ascending id order, and the fade padding.
     */
    public List<Element> createRows(Context context) {
        List<Element> list = new ArrayList<>();
        // 모아보기 버튼 기능 설정
        list.add(new ClickElement(playAllListener));
        list.add(new ClickLongClickElement(selectListener, longClickListener));
        list.add(new ClickListenerItem(addMoreListener));

        // 노래 모드가 아니면 첫 줄을 여기서 끝낸다
        if (BookConfig.currentMode == BookConfig.BookMode.SongMode) {
            // 안함..
        } else {
            list.add(new ImageElement(2));
        }

        for (ShareGiftManager.GiftEvent event : ShareGiftManager.getGiftEvents(context)) {
            list.add(new GiftItemElement(event, new AlbumItemClickListener(event)));
        }

        DataManager manager = DataManager.getInstance();

        // This local shadows the field and holds the saved selection, not all bought ids.
        List<Integer> selectedIds = MyAlbumStore.getSelectedIds();
        // 보유한 책(들)
        addItems(manager, list, selectedIds);

        //padding
        addPadding(list);
        return list;
    }


    private class AddMoreClickListener implements ControlButton.ControlButtonClickListener {
        @Override
        public void onClick(View v) {
            // Ignored in selection mode; otherwise it switches the tab controller to tab index 2.
            if (SessionState.getInstance().getActive()) return;
            AnalyticsLogger.getInstance().logAlbumEvent("add_more_button");
            tabController.showTab(v.getContext(), 2);
        }
    }

    private class PlayAllClickListener implements ControlButton.ControlButtonClickListener{
        private RecyclerView.Adapter adapter;

        public void setAdapter(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Outside selection mode the click logs a web event, ignoring a JSON error, and posts
            // PlayAllEvent for AlbumPlayer. In selection mode it clears the selection when every
            // bought book is already selected, and otherwise selects all of them.
            if (!SessionState.getInstance().getActive()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("event", "play_all_btn");
                    jsonObject.put("time", WebLogger.currentTimestamp());
                    WebLogger.getInstance().enqueueLog(jsonObject.toString());
                } catch (JSONException e) {
                }
                EventBus.getDefault().post(new AlbumPlayer.PlayAllEvent(v.getContext()));
            } else {
                if (MyAlbumStore.containsAll(selectedIds)) {
                    MyAlbumStore.clearSelection();
                } else {
                    MyAlbumStore.selectAll(selectedIds);
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    private class SelectClickListener implements ControlButton.ControlButtonClickListener {
        private ItemAdapter adapter;

        public void setAdapter(ItemAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Leaving selection mode: an empty selection falls back to all bought books, then the
            // selection is saved and the rows are rebuilt. The event then asks for the tab
            // recorded in SessionState's last index.
            if (SessionState.getInstance().getActive()) {
                SessionState.getInstance().setActive(false);
                if (MyAlbumStore.getSelectedIds().size() == 0) {
                    MyAlbumStore.selectAll(selectedIds);
                }
                MyAlbumStore.save();
                initialize(v.getContext());
                EventBus.getDefault().post(new MainTabController.TabSelectEvent(v.getContext(),  SessionState.getInstance().getLastIndex()));
            } else {
                // Outside selection mode a plain click only shows a notice; selection mode is
                // entered through the long click.
                EventBus.getDefault().post(new TabRowView.ShowNoticeEvent());
            }

        }
    }

    private class LongClickListener implements ControlButton.ControlButtonLongClickListener {

        private RecyclerView.Adapter adapter;

         public void setAdapter(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }
        @Override
        public boolean onLongClick(View v) {
            if (SessionState.getInstance().getActive()) {
                //현재 모드가 선택 모드이면  false를 return해야 버튼을 눌렀을때 select 이벤트가 발생한다.
                return false;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event", "choice_songs_btn");
                jsonObject.put("time", WebLogger.currentTimestamp());
                WebLogger.getInstance().enqueueLog(jsonObject.toString());
            } catch (JSONException e) {
            }

            // Reloading discards any unsaved in-memory changes, so each selection session starts
            // from the saved selection.
            MyAlbumStore.load();
            SessionState.getInstance().setActive(true);
            adapter.notifyDataSetChanged();
            return true;
        }
    }

    private class AlbumItemClickListener implements AlbumItemView.OnAlbumItemClickListener {
        private ShareGiftManager.GiftEvent albumItem;

        public AlbumItemClickListener(ShareGiftManager.GiftEvent albumItem) {
            this.albumItem = albumItem;
        }

        @Override
        public void setItem(AlbumItem item) {}
        @Override
        public void onAlbumItemViewClick(AlbumItemView v) {
            // The view's context is cast to Activity, so these views must live in an Activity.
            ShareGiftManager.showGiftDialog((Activity) v.getContext(), albumItem);
        }
    }
}
