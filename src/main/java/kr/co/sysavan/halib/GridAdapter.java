/*
 * Turns a flat BaseAdapter into rows for a list: each row is a horizontal LinearLayout filled with
 * consecutive views from the inner adapter. The column count comes from the host view's width
 * minus this adapter's padding, divided by a column width taken from the field or from the
 * GridHost. When a row is rebuilt, its old children go into the recycledViews pool and are handed
 * back to the inner adapter as convertView. Observer registration is mirrored so the inner
 * adapter's change events reach this adapter's observers through obsProxy.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.LinkedList;

public class GridAdapter extends BaseAdapter {

    /**
     * Pool of item views taken out of rows, drawn from as convertView in getView; the constructor
     * lets several adapters share one pool.
     */
    public LinkedList<View> recycledViews = null;
    public Context context = null;
    public GridHost grid = null;
    public BaseAdapter adapter = null;

    /**
     * UNSPECIFIED_SIZE means the host is asked for the width each time.
     */
    public int columnWidth = UNSPECIFIED_SIZE;
    public int gravity = Gravity.CENTER;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    /**
     * UNSPECIFIED_SIZE spreads the leftover width as side margins; any other value is a fixed gap
     * between cells.
     */
    public int spacing = UNSPECIFIED_SIZE;

    public HashSet<DataSetObserver> observers = new HashSet<DataSetObserver>();
    /**
     * Registered on the inner adapter; relays its change events to every observer of this adapter.
     */
    public DataSetObserver obsProxy = new DataSetObserver() {
        @Override
        public void onChanged() {
            for (DataSetObserver observer : observers)
                observer.onChanged();
        }

        @Override
        public void onInvalidated() {
            for (DataSetObserver observer : observers)
                observer.onInvalidated();
        }
    };

    public GridAdapter(Context context, GridHost grid, BaseAdapter adapter) {
        this(context, grid, adapter, null);
    }

    public GridAdapter(Context context, GridHost grid, BaseAdapter adapter, LinkedList<View> recycledViews) {
        this.context = context;
        this.grid = grid;
        this.adapter = adapter;
        if (recycledViews == null)
            recycledViews = new LinkedList<View>();
        this.recycledViews = recycledViews;
    }

    public View getGridView() {
        return grid.getGridView();
    }

    /**
     * column width to use when calculating the column count.
     */
    public int getColumnWidth() {
        if (columnWidth == UNSPECIFIED_SIZE) {
            int cw = grid.getColumnWidth();
            // With no explicit width the host's value is used, and a 0 there throws
            // IllegalStateException.
            if (cw == 0)
                throw new IllegalStateException("Column width not defined");
            return cw;
        }
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setPadding(int padLeft, int padRight, int padTop, int padBottom) {
        this.paddingLeft = padLeft;
        this.paddingRight = padRight;
        this.paddingTop = padTop;
        this.paddingBottom = padBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getColumnCount() {
        int avail, cell;
        if (spacing == UNSPECIFIED_SIZE) {
            avail = getAvailableWidth();
            cell = getColumnWidth();
        } else {
            // The gap is added to both width and cell because n cells need only n-1 gaps: width
            // 1000, cell 300 and spacing 20 give 1020/320 = 3 columns.
            avail = getAvailableWidth() + spacing;
            cell = getColumnWidth() + spacing;
        }
        // At least one column, even when the view is narrower than a cell or still has width 0
        // before layout.
        return Math.max(1, avail / cell);
    }

    @Override
    public int getCount() {
        int columns = getColumnCount();
        // Ceiling division: 10 items in 3 columns make 4 rows, and 0 items make 0.
        return (adapter.getCount() + columns - 1) / columns;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are reported as disabled to the list.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(context);
            AbsListView.LayoutParams rowLp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLp);
            row.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            row = (LinearLayout) convertView;
        }
        row.setGravity(gravity);
        row.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // The reused row's children go back to the pool before the row is emptied, so the inner
        // adapter can reuse them for whichever items this row now shows.
        for (int idx = 0; idx < row.getChildCount(); idx++)
            recycledViews.add(row.getChildAt(idx));

        row.removeAllViews();
        int columns = getColumnCount();
        int count = adapter.getCount();
        int indexFrom = position * columns;

        // The last row may be short: position 3 with 3 columns and 10 items starts at index 9 and
        // holds 1 view.
        int childCount = Math.min(columns, count - indexFrom);

        for (int idx = 0; idx < childCount; idx++) {
            View recycledView = recycledViews.poll();
            View view = adapter.getView(indexFrom + idx, recycledView, row);
            row.addView(view);
            // The cast relies on addView having given the child LinearLayout params.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

            if (spacing == UNSPECIFIED_SIZE) {
                if (columns <= 1) {
                    // A single column stretches its cell across the row with weight 1.
                    lp.weight = 1;
                } else {
                    // Leftover width per column, split around each cell: width 1000, 300-wide
                    // cells and 3 columns give 33, as 16 on the left and 17 on the right.
                    int blank = (getAvailableWidth() - getColumnWidth() * columns) / columns;
                    lp.weight = 0;

                    lp.leftMargin = blank / 2;
                    lp.rightMargin = blank - lp.leftMargin;
                }
            } else {
                lp.weight = 0;
                // A fixed gap follows each cell except the last, so the row has no trailing gap.
                if (idx == childCount - 1)
                    lp.rightMargin = 0;
                else
                    lp.rightMargin = spacing;
            }
        }
        return row;
    }

    public int getAvailableWidth() {
        // Subtracts this adapter's padding, which getView also puts on each row, not the host
        // view's own padding.
        return getGridView().getWidth() - paddingLeft - paddingRight;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The inner adapter is observed only while this adapter has at least one observer: the
        // first registration attaches obsProxy and the last removal detaches it.
        if (observers.size() == 0)
            adapter.registerDataSetObserver(obsProxy);
        observers.add(observer);
        // Also registered with the base class, so notifyDataSetChanged on this adapter reaches the
        // same observers.
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
        if (observers.size() == 0)
            adapter.unregisterDataSetObserver(obsProxy);
        super.unregisterDataSetObserver(observer);
    }

    public static final int UNSPECIFIED = -1;
    /**
     * Both constants are -1; columnWidth and spacing use UNSPECIFIED_SIZE to mark an unset value.
     */
    public static final int UNSPECIFIED_SIZE = -1;
}
