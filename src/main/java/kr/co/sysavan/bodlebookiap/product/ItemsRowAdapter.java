/*
 * Fills one RecyclerView row with store items. Each holder builds an ItemsRowView plus a fixed
 * pool of two package views, four single views and four click listeners, and reuses that pool on
 * every bind. A bind clears the row, rewinds the pool indexes and hands the holder to the
 * RowContent, so each addItem or hideSingleItems call takes the next free view in order. A tap
 * plays a button sound and posts an ItemClickEvent with the tapped StoreItem on the default
 * EventBus.
 */
package kr.co.sysavan.bodlebookiap.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import app.promo.SoundPlayer;
import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.bodlebookiap.widget.store.SingleItemView;

public class ItemsRowAdapter implements AdapterDelegate {
	
	
	@Override
	public RowViewHolder createViewHolder(ViewGroup parent, int viewType) {
		return new RowViewHolder(new ItemsRowView(parent.getContext()));
	}

	@Override
	public void bindViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
		((RowViewHolder) holder).populate((RowContent) item);
	}
	
	@Override
	public void recycleViewHolder(RecyclerView.ViewHolder holder) {
	}
	
	/**
	 * Each listener is reused across binds, so a tap reports whichever item setItem stored most
	 * recently.
	 */
	private static class ItemClickListener implements View.OnClickListener {
		private StoreItem item;
		
		public void setItem(StoreItem item) {
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			SoundPlayer.getInstance().play(R.raw.mainbutton);
			EventBus.getDefault().post(new RowEvents.ItemClickEvent(v.getContext(), item));
		}
	}
	
	protected static class RowViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Each pool array is paired with an index to its next unused slot. Per populate, a row
		 * holds at most two package items, four single or hidden slots, and four bound items in
		 * total, because the listeners are shared. Going past any of these throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private PackageItemView[] packageViews = new PackageItemView[2];
		private int packageIndex = 0;
		private SingleItemView[] singleViews = new SingleItemView[4];
		private int singleIndex = 0;
		private ItemClickListener[] clickListeners = new ItemClickListener[4];
		private int listenerIndex = 0;
		private ItemsRowView rowView;
		
		private static int instanceCount = 0;
		
		public RowViewHolder(View itemView) {
			super(itemView);
			// The row is built in code rather than inflated, so it needs explicit RecyclerView
			// layout params: full width, with a height that fits its items.
			itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT));
			
			rowView = (ItemsRowView) itemView;
			
			Context context = itemView.getContext();
			packageViews[0] = new PackageItemView(context);
			packageViews[1] = new PackageItemView(context);
			singleViews[0] = new SingleItemView(context);
			singleViews[1] = new SingleItemView(context);
			singleViews[2] = new SingleItemView(context);
			singleViews[3] = new SingleItemView(context);
			for (int i = 0; i < clickListeners.length; i++) {
				clickListeners[i] = new ItemClickListener();
			}
		}
		
		private void bindPackageItem(PackageItemView packageItemView, StoreItem item) {
			if (item.free) {
				String freeText = packageItemView.getContext().getString(R.string.free);
				packageItemView.setPriceText(freeText);
			} else {
				packageItemView.setPriceText(item.price);
			}
			packageItemView.setStoreImage("file://" + item.getImagePath());
			
			// Both ribbons are switched off explicitly when their text is empty, because a reused
			// view may still show a ribbon from an earlier item.
			if (!TextUtils.isEmpty(item.featureText)) {
				packageItemView.setPromotionRibbon(true, item.featureText);
			} else {
				packageItemView.setPromotionRibbon(false, null);
			}
			
			if (!TextUtils.isEmpty(item.discountText)) {
				packageItemView.setOffRibbon(true, item.discountText);
			} else {
				packageItemView.setOffRibbon(false, null);
			}
			ItemClickListener clickListener = clickListeners[listenerIndex++];
			clickListener.setItem(item);
			packageItemView.setOnClickListener(clickListener);
			rowView.addItem(packageItemView);
		}
		
		private void bindSingleItem(SingleItemView singleItemView, StoreItem item) {
			singleItemView.setPriceText(item.price);
			singleItemView.setStoreImage(item.getImagePath());
			
			ItemClickListener clickListener = clickListeners[listenerIndex++];
			clickListener.setItem(item);
			singleItemView.setOnClickListener(clickListener);
			// A slot hidden by hideSingleItems in an earlier bind stays invisible and disabled
			// unless it is reset here.
			singleItemView.setVisibility(View.VISIBLE);
			singleItemView.setEnabled(true);
			rowView.addItem(singleItemView);
		}

		public void addItem(StoreItem item) {
			// Outside SongMode, items with isPackage 0 or below use a single view. In SongMode, or
			// when isPackage is positive, the item takes a package view.
			if (BookConfig.BookMode.SongMode != BookConfig.currentMode && item.isPackage <= 0) {
				bindSingleItem(singleViews[singleIndex++], item);
			} else {
				bindPackageItem(packageViews[packageIndex++], item);
			}
		}
		
		public void populate(RowContent content) {
			// Without rewinding the indexes after clearing, a second bind would run past the
			// arrays.
			rowView.clearItems();
			
			packageIndex = 0;
			singleIndex = 0;
			listenerIndex = 0;
			
			content.populate(this);
		}

		/**
		 * INVISIBLE views still take layout space, so each hidden slot keeps the row's spacing as
		 * if an item were there. It is also disabled so it does not react to taps.
		 */
		public void hideSingleItems(int numHiddenSingleItems) {
			for (int j = 0; j < numHiddenSingleItems; j++) {
				FrameLayout singleView = singleViews[singleIndex++];
				singleView.setVisibility(View.INVISIBLE);
				singleView.setEnabled(false);
				rowView.addItem(singleView);
			}
		}
	}
}
