/*
 * List entry for the playground's banner-and-grid row, view type 5. It holds a banner list and up
 * to eight grid slots filled in order by addSlot, and bindTo hands both to the holder.
 */
package kr.co.sysavan.bodlebookiap.playground;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class AppItemList implements ListItem {
  private static final int MAX_ITEMS = 8;
  private List<AppItem> items = new ArrayList<>();
  private AppItem[] slots = new AppItem[MAX_ITEMS];
  private int count = 0;

  public AppItemList() {
  }

  @Override
  public int getViewType() {
    return 5;
  }

  public void bindTo(AppItemAdapter.PlaygroundViewHolder holder) {
    holder.bind(items, slots);
  }

  public void addSlot(AppItem item) {
    // Slots beyond the eighth are ignored; unfilled slots stay null and show as empty cells.
    if (count >= MAX_ITEMS) {
      return;
    }
    slots[count++] = item;
  }

  public void addItem(AppItem item) {
    items.add(item);
  }
}
