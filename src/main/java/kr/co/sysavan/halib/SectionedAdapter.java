/*
 * Maps one flat list position onto sections, where section j takes its adapter's count plus one
 * rows. Header views come from a shared ArrayAdapter indexed by section number, and item rows are
 * passed to the section's adapter with the position shifted past the header. setHeaderAdapter must
 * be called before any section is added, since the header adapter starts as null.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Sectioned adapter built on Android's BaseAdapter: each section is a header
 * row followed by the rows of its own adapter.
 */
public class SectionedAdapter extends BaseAdapter {

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;

	ArrayAdapter<Object> headerAdapter = null;
	ArrayList<BaseAdapter> adapters = null;

	public SectionedAdapter(Context context) {
		super();
		adapters = new ArrayList<BaseAdapter>();
		headerAdapter = null;
	}

	/**
	 * The boxed resource id itself becomes the header item; making a view from it is left to the
	 * header adapter's getView.
	 */
	public void addSection(int titleResId, BaseAdapter adapter) {
		headerAdapter.add(titleResId);
		adapters.add(adapter);
	}

	public void setHeaderAdapter(ArrayAdapter<Object> headerAdapter) {
		this.headerAdapter = headerAdapter;
	}

	public void addSectionWithTitle(Object title, BaseAdapter adapter) {
		headerAdapter.add(title);
		adapters.add(adapter);
	}

	public boolean isHeaderEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (int i = 0; i < adapters.size(); i++) {
			total += adapters.get(i).getCount() + 1;
		}
		return total;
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
	public int getItemViewType(int position) {
		// Subtracts each block size until the position falls inside one: with sections of 2 and 3
		// items, position 3 is the second header and position 5 the second item of section two.
		// Past the end it returns -1.
		for (int j = 0; j < adapters.size(); j++) {
			BaseAdapter adapter = adapters.get(j);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				return TYPE_ITEM;
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (int j = 0; j < adapters.size(); j++) {
			BaseAdapter adapter = adapters.get(j);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headerAdapter.getView(sectionIndex, convertView, parent);
			}
			if (position < size) {
				// position - 1 skips the header, so the first row after it maps to item 0.
				return adapter.getView(position - 1, convertView, parent);
			}
			sectionIndex += 1;
			position -= size;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are never selectable; an item defers to its section adapter's isEnabled, found
		// by the same walk as getItemViewType.
		int vtype = getItemViewType(position);
		if (vtype == TYPE_HEADER)
			return false;
		BaseAdapter adapter;
		for (int j = 0; j < adapters.size(); j++) {
			adapter = adapters.get(j);
			int size = adapter.getCount() + 1;
			if (position < size) {
				return adapter.isEnabled(position - 1);
			}
			position -= size;
		}
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Section adapters and the header adapter are told first so their counts are current when
		// observers of this adapter re-read it.
		for (int index = 0; index < adapters.size(); index++) {
			BaseAdapter adapter = adapters.get(index);
			adapter.notifyDataSetChanged();
		}
		headerAdapter.notifyDataSetChanged();
		super.notifyDataSetChanged();
	}

}
