// Stand-in for AndroidX RecyclerView (not served here): the members this app calls, on framework
// views. Items are laid out in a scrolling LinearLayout; every change rebinds all of them.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    private final LinearLayout list;
    private FrameLayout scroller;
    private LayoutManager layoutManager;
    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        setWillNotDraw(false);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setLayoutManager(LayoutManager manager) {
        layoutManager = manager;
        manager.recyclerView = this;
        boolean horizontal = manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).orientation == LinearLayoutManager.HORIZONTAL;
        if (scroller != null) {
            scroller.removeView(list);
            removeView(scroller);
        }
        list.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        scroller.addView(list, new LayoutParams(horizontal ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                horizontal ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The animator is ignored and no item change is animated, unlike AndroidX, where the item
     * animator runs on item changes.
     */
    public void setItemAnimator(Object animator) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        rebuild();
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder.position;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        for (ViewHolder holder : holders) {
            adapter.onViewRecycled(holder);
        }
        holders.clear();
        list.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = adapter.onCreateViewHolder(list, type);
            holder.viewType = type;
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            LinearLayout.LayoutParams lp = params == null
                    ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : params instanceof MarginLayoutParams ? new LinearLayout.LayoutParams((MarginLayoutParams) params)
                    : new LinearLayout.LayoutParams(params);
            list.addView(holder.itemView, lp);
            Rect offsets = new Rect();
            for (ItemDecoration decoration : decorations) {
                // All decorations write into one shared Rect, so one that sets its offsets
                // replaces what earlier ones set, whereas AndroidX clears the rect before each
                // decoration and adds their offsets together.
                decoration.getItemOffsets(offsets, holder.itemView, this, new State());
            }
            lp.setMargins(lp.leftMargin + offsets.left, lp.topMargin + offsets.top,
                    lp.rightMargin + offsets.right, lp.bottomMargin + offsets.bottom);
        }
    }

    /** As in a RecyclerView, its children are the item views, though they sit in the scroller. */
    @Override
    public int getChildCount() {
        return list.getChildCount();
    }

    @Override
    public View getChildAt(int index) {
        return list.getChildAt(index);
    }

    /** Measures and lays out its one real child, the scroller (FrameLayout's would ask getChildCount). */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChild(scroller, widthSpec, heightSpec);
        setMeasuredDimension(resolveSize(scroller.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(scroller.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        scroller.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + scroller.getMeasuredWidth(),
                getPaddingTop() + scroller.getMeasuredHeight());
    }

    /** Decorations draw under the items, in the items' scrolled place. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(scroller.getLeft() + list.getLeft() - scroller.getScrollX(),
                scroller.getTop() + list.getTop() - scroller.getScrollY());
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, new State());
        }
        canvas.restore();
    }

    void scrollToPosition(int position) {
        if (position >= 0 && position < list.getChildCount()) {
            View child = list.getChildAt(position);
            // Scrolls at once to the child's present offset, so before the first layout, while
            // offsets are still 0, nothing moves, whereas AndroidX's LinearLayoutManager keeps the
            // position and scrolls to it on the next layout.
            scroller.scrollTo(child.getLeft(), child.getTop());
        }
    }

    public static class State {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return viewType;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewRecycled(VH holder) {
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }
}
