/*
 * Lays sections end to end in a RecyclerView. A row's section is found by walking the sections and
 * subtracting each one's row count, where a header counts as one row.
 */
package kr.co.sysavan.sspermission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections, in the order they were added. Each row's view type encodes its section
 * and whether it is that section's header.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final List<Section> sections = new ArrayList<>();

	public void addSection(Section section) {
		sections.add(section);
	}

	@Override
	public int getItemCount() {
		// Headers count as rows, so a section with a header and 2 items adds 3.
		int count = 0;
		for (Section section : sections) {
			count += section.getSectionItemsTotal();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Section section = sections.get(i);
			int total = section.getSectionItemsTotal();
			if (position < total) {
				// The view type is the section index times 2, plus 0 for a header or 1 for an
				// item. With A (header, 2 items) then B (no header), position 4 skips A's 3 rows
				// and lands on B's row 1, giving type 3.
				return i * 2 + (section.hasHeader() && position == 0 ? 0 : 1);
			}
			position -= total;
		}
		throw new IndexOutOfBoundsException("No row " + position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Decodes the type: the section index is type/2, and an even type is a header.
		Section section = sections.get(viewType / 2);
		boolean header = viewType % 2 == 0;
		View view = LayoutInflater.from(parent.getContext()).inflate(
				header ? section.parameters.headerLayoutId : section.parameters.itemLayoutId, parent, false);
		return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		for (Section section : sections) {
			int total = section.getSectionItemsTotal();
			if (position < total) {
				if (section.hasHeader()) {
					if (position == 0) {
						section.onBindHeaderViewHolder(holder);
						return;
					}
					// Item positions passed to the section are counted from its first content row.
					position--;
				}
				section.onBindItemViewHolder(holder, position);
				return;
			}
			position -= total;
		}
	}
}
