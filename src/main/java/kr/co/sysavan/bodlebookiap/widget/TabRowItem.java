/*
 * Tab-row list entry that carries the tab and menu click listeners from its creator.
 * TabRowDelegate calls both bind methods on every bind, so a reused view always gets this item's
 * listeners.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.View;

public class TabRowItem implements ListItem {

    private View.OnClickListener tabClickListener;
    private View.OnClickListener menuClickListener;

    public TabRowItem(View.OnClickListener tabClickListener, View.OnClickListener menuClickListener) {
        this.tabClickListener = tabClickListener;
        this.menuClickListener = menuClickListener;
    }

    @Override
    public int getViewType() {
        return ItemAdapter.VIEW_TYPE_TAB_ROW;
    }

    public void bindMenuListener(TabRowView view) {
        view.setOnMenuClickListener(menuClickListener);
    }

    public void bindTabListener(TabRowView view) {
        view.setOnTabClickListener(tabClickListener);
    }

}
