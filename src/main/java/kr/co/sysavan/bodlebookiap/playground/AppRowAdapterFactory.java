/*
 * Creates and binds view holders for rows of app buttons in a RecyclerView. Each holder builds six
 * PlaygroundItemView buttons once, each with its own click listener, and bindItems re-points those
 * listeners at the row's current AppItems. A click posts an AppClickEvent on the default EventBus
 * tagged "category_panel", which PlaygroundEventSubscriber handles.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundItemView;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundRowView;
import kr.co.sysavan.sspatcher.FileHelper;

import org.greenrobot.eventbus.EventBus;

public class AppRowAdapterFactory implements AdapterDelegate {

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new AppRowViewHolder(new PlaygroundRowView(parent.getContext()));
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder viewHolder) {

    }

    /**
     * The casts assume the adapter routes only AppItemRow items here, paired with holders this
     * delegate created.
     */
    @Override
    public void bindViewHolder(ListItem item, RecyclerView.ViewHolder viewHolder) {
        ((AppItemRow) item).bindRow((AppRowViewHolder) viewHolder);
    }

    public static class AppItemClickListener implements View.OnClickListener {
        /**
         * Keeps the item last bound to its button; the listener is reused across rebinds rather
         * than recreated.
         */
        private AppItem item;

        public void setItem(AppItem item) {
            this.item = item;
        }

        @Override
        public void onClick(final View v) {
            EventBus.getDefault().post(new PlaygroundEventSubscriber.AppClickEvent(v.getContext(), item, "category_panel"));
        }
    }

    public static class AppRowViewHolder extends RecyclerView.ViewHolder {
        private final static int MAX_ITEMS = 6;
        private PlaygroundRowView rowView;
        /**
         * Buttons and listeners are paired by index and created once per holder, so binding only
         * updates them.
         */
        private PlaygroundItemView[] buttons = new PlaygroundItemView[MAX_ITEMS];
        private AppItemClickListener[] clickListeners = new AppItemClickListener[MAX_ITEMS];

        public AppRowViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            rowView = (PlaygroundRowView) itemView;
            for (int i = 0; i < MAX_ITEMS; ++i) {
                clickListeners[i] = new AppItemClickListener();
            }
            Context context = itemView.getContext();
            for (int i = 0; i < MAX_ITEMS; ++i) {
                buttons[i] = new PlaygroundItemView(context);
                buttons[i].setOnClickListener(clickListeners[i]);
            }
        }

        private static void bindButton(PlaygroundItemView button, AppItem item) {
            button.setAppName(item.name);
            button.setBestVisible(item.isPromoted());
            button.setReadyVisible(item.isPinned());
            button.setDownloadState(!item.isInstalled());
            button.setEventVisible(item.isFeatured());
            button.setNewVisible(item.isHidden());

            if (item.isInstalled()) {
                button.setBackgroundImage("file://" + FileHelper.getInstance().getInternalPath(item.image.localPath));
                button.setIconVisible(false);
            } else {
                button.setIconImage("file://" + FileHelper.getInstance().getInternalPath(item.image.localPath));
                button.setBackgroundImage(null);
            }
        }

        public void bindItems(AppItem[] items) {
            // Clearing first lets the same button views be added again in slot order on each bind.
            rowView.clearItems();
            PlaygroundItemView button;
            // i and j advance together; items.length must not exceed the six buttons.
            for (int i = 0, j = 0; i < items.length; ++i, ++j) {
                button = buttons[j];

                // Null slots from a partly filled row are reset and made non-clickable but still
                // added, so the row keeps six positions.
                if (items[i] == null) {
                    button.reset();
                    button.setClickable(false);
                } else {
                    bindButton(button, items[i]);
                    clickListeners[i].setItem(items[i]);
                    button.setClickable(true);
                }
                rowView.addItem(button);
            }
        }
    }
}
