// Stand-in for AndroidX ViewPager (not served here): shows one page of its adapter at a time and
// turns pages on a horizontal swipe or setCurrentItem.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current;
    private Object currentPage;
    private float downX;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        // A null adapter throws here; AndroidX's setAdapter accepts null.
        adapter.pager = this;
        current = 0;
        showPage(0);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // Out-of-range items are dropped here, where AndroidX clamps them to the first or last
        // page; smoothScroll is ignored and onPageScrolled never called.
        if (adapter == null || item < 0 || item >= adapter.getCount() || item == current) {
            return;
        }
        showPage(item);
        if (listener != null) {
            listener.onPageSelected(item);
            listener.onPageScrollStateChanged(0);
        }
    }

    void showPage(int item) {
        if (currentPage != null) {
            adapter.destroyItem(this, current, currentPage);
        }
        removeAllViews();
        current = item;
        currentPage = item < adapter.getCount() ? adapter.instantiateItem(this, item) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > getWidth() / 8f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > getWidth() / 8f) {
                setCurrentItem(current + (dx < 0 ? 1 : -1), true);
            }
        }
        return true;
    }
}
