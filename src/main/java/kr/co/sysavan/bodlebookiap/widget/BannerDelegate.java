/*
 * Builds banner rows for ItemAdapter. Each holder wraps a new BannerLayout. Binding and recycling
 * do nothing, since BannerItem carries no data to show.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BannerDelegate implements AdapterDelegate {
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        BannerLayout banner = new BannerLayout(parent.getContext());
        BannerViewHolder holder = new BannerViewHolder(banner);
        return holder;
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void bindViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {

        public BannerViewHolder(View itemView) {
            super(itemView);
            // Replaces the BannerLayout's own RelativeLayout parameters with RecyclerView ones:
            // full width and content height.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(layoutParams);
        }
    }
}
