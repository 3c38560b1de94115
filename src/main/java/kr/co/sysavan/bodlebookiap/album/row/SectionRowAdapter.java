/*
 * Builds rows of section divider images for the list. Each holder fills its ItemsRowView once, in
 * the constructor, with twelve copies of the album_section drawable. Because the content never
 * changes, binding and recycling do nothing and the data item is ignored.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class SectionRowAdapter implements AdapterDelegate {
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ItemsRowView rowView = new ItemsRowView(parent.getContext());

        return new SectionViewHolder(rowView);
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {

    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
            ItemsRowView rowView = (ItemsRowView) itemView;

            Context context = itemView.getContext();

            // The twelve images are added only here, so every section row shows the same fixed
            // set.
            for (int i = 0; i < 12; i++) {
                rowView.addItem(createSectionView(context));
            }
        }

        private View createSectionView(Context context) {
            ImageView imageView = new ImageView(context);

            imageView.setImageResource(R.drawable.album_section);

            // Each image is 72 by 8 dp converted to pixels with the fraction dropped, e.g. density
            // 3.0 gives 216 by 24 px.
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (ScreenMetrics.density * 72), (int) (ScreenMetrics.density * 8));
            imageView.setLayoutParams(params);

            return imageView;
        }
    }
}
