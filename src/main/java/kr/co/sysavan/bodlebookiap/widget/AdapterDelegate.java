/*
 * Per-view-type handler that ItemAdapter calls to create, bind and recycle view holders for one
 * kind of ListItem.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface AdapterDelegate {
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type);
    public abstract void recycleViewHolder(RecyclerView.ViewHolder holder);
    public abstract void bindViewHolder(ListItem listItem, RecyclerView.ViewHolder holder);
}
