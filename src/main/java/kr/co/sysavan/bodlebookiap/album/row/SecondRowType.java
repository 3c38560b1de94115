/*
 * A list item with no data that only reports view type 2.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class SecondRowType implements ListItem {
    @Override
    public int getViewType() {
        return 2;
    }
}
