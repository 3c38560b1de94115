/*
 * load reads the config list, matches each book_id to an album item, builds a Promotion, schedules
 * its notice and keeps an active one. isDone and getPromotion expose what load kept. show opens an
 * EventDialog whose button records the click and the item id, refreshes PromotionManager and opens
 * the system chooser with the promotion's share_msg.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.sspatcher.Logger;

/**
 * The share promotions of the server config ("share_promotions": a JSON list of start and end
 * times as yyyyMMddHHmm, a book_id, a notice msg and a share_msg). Sharing during a promotion grants
 * its book.
 */
public class SharePromotion {
    private static final String TAG = "SharePromotion";
    private static SharePromotion instance;

    private final Application application;
    private Promotion promotion;

    private SharePromotion(Application application) {
        this.application = application;
    }

    public static SharePromotion getInstance(Application application) {
        if (instance == null) {
            // Created on the first call; the application passed then is the one kept.
            instance = new SharePromotion(application);
        }
        return instance;
    }

    private static Intent shareIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    public static boolean isShareAvailable(Activity activity) {
        // An empty text is enough, as only whether any activity handles a text/plain send matters.
        return !activity.getPackageManager().queryIntentActivities(shareIntent(""), 0).isEmpty();
    }

    /** Schedules the notices of promotions still to come and keeps the one running now. */
    public void load() {
        // Cleared first, so a config with no running promotion leaves isDone true.
        promotion = null;
        DataManager dataManager = DataManager.getInstance();
        try {
            JSONArray list = new JSONArray(dataManager.getConfig().getStringOrDefault("share_promotions", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                AlbumItem item = dataManager.findSong(entry.getInt("book_id"));
                // Entries whose book is not found by findSong are skipped and get no notice.
                if (item == null) {
                    continue;
                }
                Promotion candidate = new Promotion.PromotionBuilder()
                        .setStartTime(entry.getString("start"))
                        .setEndTime(entry.getString("end"))
                        .setItem(item)
                        .putValue("share_msg", entry.optString("share_msg"))
                        .build();
                // Called for each matching entry, whatever its times; msg is the notice text and
                // an empty string when absent.
                candidate.scheduleNotification(application, entry.optString("msg"), R.drawable.share_gift_song);
                // With several active promotions, the last one in the list is kept.
                if (candidate.isActive()) {
                    promotion = candidate;
                }
            }
        } catch (JSONException | ParseException e) {
            // A malformed entry or time ends the loop, so later entries are neither scheduled nor
            // kept, while a promotion found before it stays.
            Logger.error(TAG, "", e);
        }
    }

    public boolean isDone() {
        return promotion == null;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void show(final Activity activity, final Promotion promotion, DialogInterface.OnDismissListener listener) {
        EventDialog dialog = new EventDialog(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promotion.markShareClicked();
                promotion.saveItemId();
                PromotionManager.getInstance().refresh();
                // createChooser with a null title makes the system show its chooser each time
                // instead of using a default app.
                activity.startActivity(Intent.createChooser(shareIntent(promotion.getValue("share_msg")), null));
            }
        });
        dialog.setOnDismissListener(listener);
        dialog.show();
    }
}
