/*
 * Drives a RecyclerView from a list of ListItem objects by dispatching each view type to a
 * registered AdapterDelegate. Each item reports its view type, and the adapter uses it to pick the
 * delegate that creates, binds and later recycles the holder. A new row kind therefore needs a
 * constant, a ListItem returning it and a delegate registered in the constructor. The adapter owns
 * the item list, and an optional listener hears the position of every bind.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.album.row.RowAdapter;
import kr.co.sysavan.bodlebookiap.album.row.SectionRowAdapter;
import kr.co.sysavan.bodlebookiap.playground.AppItemAdapter;
import kr.co.sysavan.bodlebookiap.playground.AppRowAdapterFactory;
import kr.co.sysavan.bodlebookiap.playground.ImageRowAdapterFactory;
import kr.co.sysavan.bodlebookiap.product.FooterDelegate;
import kr.co.sysavan.bodlebookiap.product.ItemsRowAdapter;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_TAB_ROW = 0;
    public static final int VIEW_TYPE_ROW = 1;
    public static final int VIEW_TYPE_SECTION_ROW = 2;
    public static final int VIEW_TYPE_ITEMS_ROW = 3;
    public static final int VIEW_TYPE_APP_ROW = 4;
    public static final int VIEW_TYPE_APP_ITEM = 5;
    public static final int VIEW_TYPE_IMAGE_ROW = 6;
    public static final int VIEW_TYPE_BANNER = 7;
    public static final int VIEW_TYPE_FOOTER = 8;

    /**
     * Keyed by the VIEW_TYPE constants. SparseArray.get returns null for an unregistered key, so
     * every type an item reports must be put here.
     */
    private SparseArray<AdapterDelegate> delegatesByType = new SparseArray<>();
    private List<ListItem> items;
    private OnPositionChangedListener positionListener;

    public ItemAdapter() {
        items = new ArrayList<>();
        delegatesByType.put(VIEW_TYPE_ROW, new RowAdapter());
        delegatesByType.put(VIEW_TYPE_TAB_ROW, new TabRowDelegate());
        delegatesByType.put(VIEW_TYPE_APP_ROW, new AppRowAdapterFactory());
        delegatesByType.put(VIEW_TYPE_APP_ITEM, new AppItemAdapter());
        delegatesByType.put(VIEW_TYPE_IMAGE_ROW, new ImageRowAdapterFactory());
        delegatesByType.put(VIEW_TYPE_BANNER, new BannerDelegate());
        delegatesByType.put(VIEW_TYPE_ITEMS_ROW, new ItemsRowAdapter());
        delegatesByType.put(VIEW_TYPE_SECTION_ROW, new SectionRowAdapter());
        delegatesByType.put(VIEW_TYPE_FOOTER, new FooterDelegate());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends without notifying RecyclerView, so callers must call a notify method afterwards for
     * the new row to appear.
     */
    public void addItem(ListItem listItem) {
        items.add(listItem);
    }

    public void setPositionListener(OnPositionChangedListener listener) {
        positionListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegatesByType.get(viewType).createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        // Dispatch uses the item's own type, which equals the type the holder was created for at
        // this position.
        delegatesByType.get(item.getViewType()).bindViewHolder(item, holder);
        if (null != positionListener) {
            // Reports the bound position together with the total count. For example, position 9
            // with count 10 means the last row is being bound.
            positionListener.onPositionChanged(position, items.size());
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Routed by the view type recorded in the holder at creation, so no item lookup is needed.
        delegatesByType.get(holder.getItemViewType()).recycleViewHolder(holder);
        super.onViewRecycled(holder);
    }

    public void clearItemsExceptFirst() {
        if (items.size() < 1) {
            return;
        }
        int count = items.size();
        // Keeps only the first row. With 5 items, indices 1 to 4 are removed and RecyclerView is
        // told of 4 removals starting at position 1. With one item, nothing is removed and a
        // zero-length range is reported.
        items.subList(1, count).clear();
        notifyItemRangeRemoved(1, count - 1);
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(int position, int itemCount);
    }

    public static class TabRowViewHolder extends RecyclerView.ViewHolder {
        public TabRowViewHolder(View v) {
            super(v);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(layoutParams);
        }
    }
}
