/*
 * List entry that only tells ItemAdapter to render a banner row.
 */
package kr.co.sysavan.bodlebookiap.widget;

public class BannerItem implements ListItem {

    @Override
    public int getViewType() {
        return ItemAdapter.VIEW_TYPE_BANNER;
    }
}
