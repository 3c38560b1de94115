/*
 * Creates tab-row holders and, on every bind, refreshes the row from the shared SessionState and
 * DataManager singletons. It sets the selected tab, the added-count badge, the store notice and
 * the menu button.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.SessionState;

public class TabRowDelegate implements AdapterDelegate {

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        TabRowView tabRow = new TabRowView(parent.getContext());
        ItemAdapter.TabRowViewHolder holder = new ItemAdapter.TabRowViewHolder(tabRow);
        return holder;
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void bindViewHolder(ListItem listItem, RecyclerView.ViewHolder holder) {
        TabRowView tabRow = (TabRowView) holder.itemView;
        TabRowItem item = (TabRowItem) listItem;
        item.bindTabListener(tabRow);
        item.bindMenuListener(tabRow);
        tabRow.setTab(SessionState.getInstance().getLastIndex());
        int cnt = SessionState.getInstance().getCount();
        // A count of 3 shows the badge reading 3, while zero or a negative count hides it. Both
        // branches set visibility because a recycled row would otherwise keep its previous state.
        if (cnt > 0) {
            tabRow.setAddCount(cnt);
            tabRow.setAddCountVisible(true);
        } else {
            tabRow.setAddCountVisible(false);
        }
        // The store notice appears only on the album tab, and only when both DataManager counts
        // are zero.
        if (SessionState.getInstance().getLastIndex() == MainTabController.TAB_MYALBUM
                && DataManager.getInstance().counts.first == 0
                && DataManager.getInstance().counts.second == 0) {
            tabRow.setStoreNoticeVisible(true);
        } else {
            tabRow.setStoreNoticeVisible(false);
        }
        // The menu button is hidden once the session reports ready.
        if (SessionState.getInstance().getReady()) {
            tabRow.setMenuVisible(false);
        } else {
            tabRow.setMenuVisible(true);
        }
    }

}
