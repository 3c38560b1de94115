/*
 * Carries a click listener for the row's PlaySongButton; accept routes to bindTitle, which reuses
 * or creates that button and calls bind to attach the listener.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;

public class ClickElement implements Element {
    private ControlButton.ControlButtonClickListener listener;

    public ClickElement(ControlButton.ControlButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindTitle(this);
    }

    public void bind(ControlButton button) {
        button.setOnClickListener(listener);
    }
}
