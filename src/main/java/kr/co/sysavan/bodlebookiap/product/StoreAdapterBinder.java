/*
 * Turns the DataManager item list into adapter rows: an optional ad-message text row first, then
 * RowContent rows filled in list order. A shared cursor carries the position in the items across
 * nextRow calls. initialize clears the rows and the cursor, so each call rebuilds from scratch,
 * and bindAdapter then appends the rows to an ItemAdapter.
 */
package kr.co.sysavan.bodlebookiap.product;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.widget.AdapterBinder;
import kr.co.sysavan.bodlebookiap.widget.ItemAdapter;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.ssiap.PurchaseManager;

public class StoreAdapterBinder implements AdapterBinder {

    private List<ListItem> rows = new ArrayList<>();
    private int cursor = 0;

    public StoreAdapterBinder(Context context) {
        initialize(context);
    }

    /**
     * Skips hidden items (itemState 2) and included items. A refused item is stepped back over, so
     * the next row starts with it. A fresh row always accepts its first item, so the outer loop
     * cannot stall.
     */
    private RowContent nextRow(List<StoreItem> items, int size) {
        RowContent rowContent = new RowContent();
        while (!rowContent.isFull() && cursor < size) {
            StoreItem item = items.get(cursor++);
            if (item.itemState == 2) {
                continue;
            }
            if (item.included == false && !rowContent.add(item)) {
                // A wide item that doesn't fit starts the next row.
                cursor--;
                break;
            }
        }
        return rowContent;
    }

    private void buildRows(Context context) {
        if (BookConfig.isPlaying) {
            int count = PurchaseManager.getInstance().getActiveItemIds().size();
            if (count == 0) {
                // The ad message appears only while BookConfig.isPlaying is set and no item is
                // active.
                rows.add(new AlignedTextItem(context.getResources().getString(R.string.ad_message), 0));
            }
        }
        List<StoreItem> items = DataManager.getInstance().getItems();
        int size = items.size();

        while (cursor < size) {
            RowContent rowContent = nextRow(items, size);
            if (rowContent.isEmpty()) {
                continue;
            }
            rows.add(rowContent);
        }

    }

    @Override
    public void initialize(Context context) {
        rows.clear();
        cursor = 0;
        buildRows(context);
    }

    @Override
    public void bindAdapter(ItemAdapter adapter) {
        if (rows != null && adapter != null) {
            for (ListItem row : rows) {
                adapter.addItem(row);
            }
            adapter.notifyItemRangeInserted(1, rows.size());
        }
    }
}
