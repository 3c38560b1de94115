/*
 * List entry for a section label image; it stores the label URL and passes it to the view holder
 * on bind.
 */
package kr.co.sysavan.bodlebookiap.playground;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class ImageRow implements ListItem {
    private String labelUrl;

    public ImageRow(String labelUrl) {
        this.labelUrl = labelUrl;

    }

    @Override
    public int getViewType() {
        return 6;
    }

    public void bindRow(ImageRowAdapterFactory.ImageRowViewHolder holder) {
        holder.setLabelUrl(labelUrl);
    }
}
