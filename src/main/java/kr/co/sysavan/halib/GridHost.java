/*
 * Lets GridAdapter reach the list view it fills and the column width that view reports.
 */
package kr.co.sysavan.halib;

import android.view.View;
import android.widget.ListAdapter;

public interface GridHost {
    public static final int NONE = 0;

    ListAdapter getAdapter();

    void setAdapter(ListAdapter adapter);

    View getGridView();

    int getColumnWidth();
}
