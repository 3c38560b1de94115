/*
 * Builds the flat list of playground rows from DataManager's loaded categories and adds it to an
 * ItemAdapter. The first category yields a label image followed by one AppItemList that combines
 * DataManager banners with every app of that section. Each later category yields a label image and
 * one six-slot row per group, and a closing text item follows all sections. initialize reloads the
 * data and rebuilds the list from scratch.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.product.AlignedTextItem;
import kr.co.sysavan.bodlebookiap.widget.AdapterBinder;
import kr.co.sysavan.bodlebookiap.widget.ItemAdapter;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.sspatcher.FileHelper;

/**
 * 플레이그라운드 데이터를 매핑
 */

public class PlaygroundItemList implements AdapterBinder {
    private List<ListItem> items = new ArrayList<>();

    public PlaygroundItemList(Context context) {
        initialize(context);
    }

    /**
     * AppItemRow keeps only the first six items of a group; fewer leave empty slots.
     */
    private ListItem buildRow(List<AppItem> appItems) {
        AppItemRow row = new AppItemRow();
        for (AppItem item : appItems) {
            row.addItem(item);
        }

        return row;
    }

    private void addSection(PlaygroundSection section) {
        String labelUrl = "file://" + FileHelper.getInstance().getInternalPath(section.image.localPath);
        items.add(new ImageRow(labelUrl));

        for (PlaygroundSection.SectionGroup entry : section.groups) {
            items.add(buildRow(entry.items));

        }
    }

    /**
     * Adds the section label to items itself but returns the slot list, so the caller appends it
     * right after the label. Banners go in first through addItem, then every app of every group
     * through addSlot.
     */
    private AppItemList buildFirstSection(PlaygroundSection section) {
        AppItemList slots = new AppItemList();
        String labelUrl = "file://" + FileHelper.getInstance().getInternalPath(section.image.localPath);
        items.add(new ImageRow(labelUrl));

        for (AppItem item : DataManager.getInstance().banners) {
            slots.addItem(item);
        }

        for (PlaygroundSection.SectionGroup entry : section.groups) {
            for (AppItem item : entry.items) {
                slots.addSlot(item);
            }
        }

        return slots;
    }

    private void loadSections(Context context) {
        List<PlaygroundSection> sections = DataManager.getInstance().categories;
        // At least one category is required; an empty list throws from get(0).
        items.add(buildFirstSection(sections.get(0)));
        int count = sections.size();
        for (int i = 1; i < count; ++i) {
            addSection(sections.get(i));
        }
        items.add(new AlignedTextItem(context.getResources().getString(R.string.alliance_text), 1));
    }

    @Override
    public void initialize(Context context) {
        // Clearing first keeps repeated initialize calls from duplicating rows.
        items.clear();
        DataManager.getInstance().loadPlayground();
        loadSections(context);
    }

    @Override
    public void bindAdapter(ItemAdapter adapter) {
        if (items == null || adapter == null) {
            return;
        }
        for (ListItem item : items) {
            adapter.addItem(item);
        }
        // Reports the added rows as one inserted range starting at adapter position 1.
        adapter.notifyItemRangeInserted(1, items.size());
    }
}
