/*
 * Models a promotion for one AlbumItem that runs between a start time and an end time.
 * PromotionBuilder parses those times from yyyyMMddHHmm strings into epoch milliseconds. Whether
 * the user has shared the promotion is stored as a boolean preference keyed by start time and book
 * id. markShareClicked sets that flag, which makes isActive false and makes any later construction
 * add the book to DataManager's bought ids. saveItemId appends the book id to a comma list that
 * PromotionManager reads back, and scheduleNotification arms an alarm that fires
 * PromotionNotification at the start time.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {

    public static final String ITEM_IDS_KEY = "item_ids_from_promotion";
    private static String keyPrefix = "promotion";

    private static final String shareEventName = "share_promotion";

    private long startTime;
    private long endTime;
    private AlbumItem item;
    private Map<String, String> values = new HashMap<String, String>();

    private Promotion(PromotionBuilder builder) {
        this.item = builder.item;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.values = builder.values;

        // Without an item there is no preference key to check. The methods that read item.bookId
        // still need an item to be set.
        if (item == null) {
            return;
        }

        if (wasShared()) {
            DataManager dataManager = DataManager.getInstance();
            dataManager.addBoughtId(item.bookId);
        }
    }

    /**
     * Sends the same payload as logShareAction plus the book id as a string. JSON errors are
     * swallowed, so logging never throws.
     */
    private void logShareEvent(String action, int bookId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", shareEventName);
            jo.put("action", action);
            jo.put("time", WebLogger.currentTimestamp());
            jo.put("item_id", String.valueOf(bookId));
            WebLogger.getInstance().enqueueLog(jo.toString());
        } catch (JSONException e) {
        }
    }

    public static void logShareAction(String action) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", shareEventName);
            jo.put("action", action);
            jo.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(jo.toString());
        } catch (JSONException e) {
        }
    }

    private String buildKey() {
        // For example, startTime 1000 and bookId 15 give promotion_1000_15.
        return keyPrefix + "_" + startTime + "_" + item.bookId;
    }

    private boolean wasShared() {
        return Prefs.getBoolean(buildKey(), false);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void scheduleNotification(Context ctx, String message, int imgResId) {
        // Nothing is scheduled once the start time has been reached or has passed.
        if (startTime <= System.currentTimeMillis()) {
            return;
        }
        // Folds the millisecond start time into an int request code; for example, 3000000000 gives
        // 852516353. The same code is used as the intent action, so alarms for different start
        // times remain distinct PendingIntents.
        int requestCode = (int) (startTime % Integer.MAX_VALUE);
        Intent intent = new Intent(ctx, PromotionNotification.class);
        intent.setAction(requestCode + "");
        intent.putExtra("message", message);
        intent.putExtra("imgResId", imgResId);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock start time and wakes the device. FLAG_UPDATE_CURRENT
        // above makes a repeat call replace the earlier extras.
        am.set(AlarmManager.RTC_WAKEUP, startTime, sender);
    }

    public boolean isActive() {
        long now = System.currentTimeMillis();
        // Both ends of the window are inclusive.
        return startTime <= now && now <= endTime && !wasShared();
    }

    public void saveItemId() {
        // The list is deduplicated. With 3,15 stored, a book id of 15 leaves it unchanged, while 7
        // stores 3,15,7; an empty value stores just 7.
        String idString = Prefs.getString(ITEM_IDS_KEY, "");
        String newString;
        if ("".equals(idString)) {
            newString = String.valueOf(item.bookId);
        } else {
            String[] ids = idString.split(",");
            for (String id : ids) {
                if (id.equals(String.valueOf(item.bookId))) {
                    // 이미 있음
                    return;
                }
            }
            newString = idString + "," + item.bookId;
        }
        Prefs.setString(ITEM_IDS_KEY, newString);
    }

    public void markShareClicked() {
        Prefs.setBoolean(buildKey(), true);
        logShareEvent("clicked_share", item.bookId);
    }

    @Override
    public String toString() {
        return "AlbumItem: " + item.bookId + ", startTime: " + startTime + ", endTime: "
                + endTime;
    }


    public static class PromotionBuilder {
        private long startTime;
        private long endTime;
        private AlbumItem item;
        private Map<String, String> values = new HashMap<String, String>();

        /**
         * Unset times stay 0. A string that does not match the pattern makes setStartTime or
         * setEndTime throw ParseException.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

        public PromotionBuilder setEndTime(String endTime) throws ParseException {
            this.endTime = format.parse(endTime).getTime();
            return this;
        }

        public PromotionBuilder putValue(String key, String value) {
            try {
                values.put(key, value);
            } catch (NullPointerException ignored) {

            }
            return this;
        }

        public PromotionBuilder setItem(AlbumItem item) {
            this.item = item;
            return this;
        }

        public Promotion build() {
            return new Promotion(this);
        }

        public PromotionBuilder setStartTime(String startTime) throws ParseException {
            this.startTime = format.parse(startTime).getTime();
            return this;
        }
    }
}
