/*
 * Creates and binds view holders for section label rows. Each holder wraps one
 * PlaygroundSectionLabelView, and binding forwards the ImageRow's URL to it.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundSectionLabelView;

public class ImageRowAdapterFactory implements AdapterDelegate {
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new ImageRowViewHolder(new PlaygroundSectionLabelView(parent.getContext()));
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder viewHolder) {

    }

    /**
     * The casts assume only ImageRow items reach this delegate, paired with holders it created.
     */
    @Override
    public void bindViewHolder(ListItem item, RecyclerView.ViewHolder viewHolder) {
        ((ImageRow) item).bindRow(((ImageRowViewHolder) viewHolder));
    }

    public static class ImageRowViewHolder extends RecyclerView.ViewHolder {
        private PlaygroundSectionLabelView imageView;

        public ImageRowViewHolder(View itemView) {
            super(itemView);
            // The view is built in code, so it gets explicit RecyclerView layout params: full
            // width, height from its content.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            imageView = (PlaygroundSectionLabelView) itemView;
        }

        public void setLabelUrl(String url){
            imageView.setLabelImageUrl(url);
        }
    }
}
