/*
 * Adapter delegate that shows an AlignedTextItem as a list row. createViewHolder wraps a new
 * AlignedTextView in a TabRowViewHolder, and bindViewHolder passes the item's text and alignment
 * to that view.
 */
package kr.co.sysavan.bodlebookiap.product;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemAdapter;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.store.AlignedTextView;

public class FooterDelegate implements AdapterDelegate {

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new ItemAdapter.TabRowViewHolder(new AlignedTextView(parent.getContext()));
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public void bindViewHolder(ListItem model, RecyclerView.ViewHolder viewHolder) {
        // Both casts assume the model is an AlignedTextItem and the holder was made by
        // createViewHolder; any other pairing throws ClassCastException.
        AlignedTextItem alignedTextItem = (AlignedTextItem) model;
        AlignedTextView alphaTextView = (AlignedTextView) viewHolder.itemView;
        alphaTextView.setAlignedText(alignedTextItem.getText(), alignedTextItem.getAlign());
    }
}
