/*
 * Carries a click listener and a long-click listener for the row's SelectSongsButton. accept
 * routes to bindCoverWithLongClick, which reuses or creates the button and then calls bindClick
 * and bindLongClick, so both listeners land on the same button.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;

public class ClickLongClickElement implements Element {
    private ControlButton.ControlButtonClickListener clickListener;
    private ControlButton.ControlButtonLongClickListener longClickListener;

    public ClickLongClickElement(ControlButton.ControlButtonClickListener clickListener,
                                 ControlButton.ControlButtonLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindCoverWithLongClick(this);
    }

    public void bindClick(ControlButton button) {
        button.setOnClickListener(clickListener);
    }

    public void bindLongClick(ControlButton button) {
        button.setOnLongClickListener(longClickListener);
    }
}
