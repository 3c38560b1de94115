/*
 * Carries an alpha value for an empty placeholder slot; the holder's bindAlpha shows a faded album
 * view with it.
 */
package kr.co.sysavan.bodlebookiap.album.row;

public class AlphaElement implements Element {
    private int alpha;

    public AlphaElement(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindAlpha(this);
    }
}
