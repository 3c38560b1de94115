/*
 * Feeds a ViewPager with one full-bleed image page per URL. Callers append URLs with addImage and
 * may set a single click listener before pages are built. The pager then calls instantiateItem to
 * build an ImageView that the shared ImageLoader fills, and calls destroyItem to remove it from
 * the container.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImagePagerAdapter extends PagerAdapter {
    private ArrayList<String> imageUrls = null;
    private View.OnClickListener clickListener;
    
    public ImagePagerAdapter() {
        imageUrls = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(java.lang.Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so URLs added later show up.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        ImageView imageView = new ImageView(context);
        ImageLoader l = ImageLoader.getInstance();
        // Position must be below getCount(), the size of this list.
        String url = imageUrls.get(position);
        l.displayImage(url, imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Each page gets the listener current at creation time. A listener set later reaches only
        // pages built afterwards.
        imageView.setOnClickListener(clickListener);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View) object);
    }
    
    public void addImage(String url) {
        imageUrls.add(url);
    }

    public void setOnImageClickListener(View.OnClickListener l) {
        clickListener = l;
    }

}
