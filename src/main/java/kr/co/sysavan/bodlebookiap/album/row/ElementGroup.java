/*
 * Collects up to five row elements as a list item of view type 1 and, on bind, hands the holder to
 * each element in insertion order.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class ElementGroup implements ListItem {
    private static final int MAX_ELEMENTS = 5;

    private Element[] elements;
    private int count;

    public ElementGroup() {
        elements = new Element[MAX_ELEMENTS];
        count = 0;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public void add(Element item) {
        // Adds beyond five are dropped silently, so a row never asks for more pooled views than
        // the holder owns.
        if (count >= elements.length) {
            return;
        }

        elements[count++] = item;
    }

    public void accept(RowAdapter.RowViewHolder holder) {
        for (Element item : elements) {
            if (item != null) {
                item.accept(holder);
            }
        }
    }
}
