/*
 * Carries a click listener for the row's AddSongsButton; accept routes to bindInfoView, which
 * reuses or creates that button, sets its mode, and calls bind to attach the listener.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;

public class ClickListenerItem implements Element {
    private ControlButton.ControlButtonClickListener listener;

    public ClickListenerItem(ControlButton.ControlButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindInfoView(this);
    }

    public void bind(ControlButton button) {
        button.setOnClickListener(listener);
    }
}
