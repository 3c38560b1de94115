/*
 * Holds up to six AppItems for one grid row and hands the fixed-size array, with null gaps for
 * unused slots, to the row view holder on bind.
 */
package kr.co.sysavan.bodlebookiap.playground;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class AppItemRow implements ListItem {
    private final static int MAX_ITEMS = 6;

    private AppItem[] items = new AppItem[MAX_ITEMS];
    private int count = 0;

    public AppItemRow() {
    }

    @Override
    public int getViewType() {
        return 4;
    }

    public void bindRow(AppRowAdapterFactory.AppRowViewHolder holder) {
        holder.bindItems(items);
    }

    /**
     * Items past the sixth are dropped without notice; slots never filled stay null.
     */
    public void addItem(AppItem item) {
        if (count >= MAX_ITEMS) {
            return;
        }
        items[count++] = item;
    }
}
