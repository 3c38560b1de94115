/*
 * One piece of a row; accept calls the holder method that matches its concrete type.
 */
package kr.co.sysavan.bodlebookiap.album.row;

public interface Element
{
    void accept(RowAdapter.RowViewHolder holder);
}
