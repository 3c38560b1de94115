package kr.co.sysavan.bodlebookiap.product;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class RowContent implements ListItem {

    private int count = 0;
    private int slots = 0;
    private StoreItem[] items = new StoreItem[4];
    private static final int MAX_ITEMS = 4;


    @Override
    public int getViewType() {
        return 3;
    }

    /**
     * A row holds at most 4 slot units. Wide items take 2, so one that no longer fits (at 3 slots)
     * is refused: false tells the caller to start the next row with it.
     */
    public boolean add(StoreItem item) {
        if (this.count >= this.items.length) {
            return false;
        }
        if (this.slots >= MAX_ITEMS) {
            return false;
        }

        /* SongMode의 아이템과 패키지, 무료 아이템은 2칸을 차지합니다. */
        boolean wide = BookConfig.currentMode == BookConfig.BookMode.SongMode || item.isPackage > 0 || item.free;
        if (wide && this.slots == MAX_ITEMS - 1) {
            return false;
        }
        ++(this.count);
        items[this.count - 1] = item;
        if (wide) {
            ++this.slots;
        }
        this.slots += 1;
        return true;
    }

    public void populate(ItemsRowAdapter.RowViewHolder viewHolder) {
        for (int i = 0; i < (count); i++) {
            viewHolder.addItem(items[i]);
        }
        // Hides the single-item cells left over from the unused slot units.
        viewHolder.hideSingleItems(MAX_ITEMS - this.slots);
    }

    /**
     * A row with no items added has zero slots and is dropped by the binder.
     */
    public boolean isEmpty() {
        return this.slots == 0;
    }

    public boolean isFull() {
        return this.slots >= MAX_ITEMS;
    }
}
