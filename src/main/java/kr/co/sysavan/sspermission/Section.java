package kr.co.sysavan.sspermission;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One part of a SectionedAdapter's list: an optional header row and its content rows.
 */
public abstract class Section {
	final SectionParameters parameters;

	public Section(SectionParameters parameters) {
		this.parameters = parameters;
	}

	public abstract int getContentItemCount();

	public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

	/** Sections with a header layout return its holder. */
	public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
		// Only header rows reach this, and they exist only when a header layout is set. A section
		// that sets one must override this.
		throw new UnsupportedOperationException("No header in this section");
	}

	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
	}

	boolean hasHeader() {
		return parameters.headerLayoutId != null;
	}

	/**
	 * The header, when present, is one extra row before the content rows. For example, 3 items
	 * with a header make 4 rows.
	 */
	int getSectionItemsTotal() {
		return getContentItemCount() + (hasHeader() ? 1 : 0);
	}
}
