// Stand-in for AndroidX PagerAdapter (not served here): the members this app calls.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem");
    }

    public void destroyItem(View container, int position, Object object) {
    }

    public void notifyDataSetChanged() {
        if (pager != null) {
            // Always recreates the current page; AndroidX first asks getItemPosition.
            pager.showPage(Math.min(pager.getCurrentItem(), Math.max(getCount() - 1, 0)));
        }
    }
}
