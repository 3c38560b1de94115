/*
 * Immutable list model that carries a text string and an alignment code, and reports view type 8
 * through getViewType.
 */
package kr.co.sysavan.bodlebookiap.product;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class AlignedTextItem implements ListItem {
    private String text;
    private int align;

    public AlignedTextItem(String text, int align) {
        this.text = text;
        this.align = align;
    }

    @Override
    public int getViewType() {
        return 8;
    }

    public String getText() {
        return text;
    }

    public int getAlign() {
        return align;
    }
}
