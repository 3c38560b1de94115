/*
 * Represents a gift that unlocks a given number of days after it is first set up, keyed by its day
 * index. The unlock time is written to the "gift" SharedPreferences the first time the object is
 * built and reused afterwards. An exact RTC alarm is set to broadcast to GiftNotification at that
 * time. claim() cancels that alarm and purchases the store item through DataManager.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Iterator;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftItem implements Comparable<GiftItem> {
    private static final String PREFS_NAME = "gift";

    private Application application;
    private StoreItem info;
    private int day;
    private int itemId;

    public GiftItem(Application application, StoreItem info) {
        this.application = application;
        // A giftDownload of 1 means day index 0, i.e. today; values below 1 are rejected.
        this.day = info.giftDownload - 1;
        if (this.day < 0) throw new IllegalArgumentException();
        Iterator<Integer> it = info.includedBookIds.iterator();
        if (!it.hasNext()) throw new IllegalArgumentException();
        // Only the first included book ID is used as the item shown for this gift.
        this.itemId = it.next();

        // The unlock time is created only once per day index, so rebuilding the item on later
        // launches keeps the original date. For example, a day-2 gift first set up on a Monday
        // unlocks at 9:30 on Wednesday.
        if (getNotifyTime() == 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, day);
            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.set(Calendar.MINUTE, 30);
            setNotifyTime(cal.getTimeInMillis());
        }
        // The alarm is re-armed on every construction, while scheduleAlarm skips any time that has
        // already passed.
        scheduleAlarm();
        this.info = info;
    }

    private void setNotifyTime(long time) {
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong("day" + this.day, time).commit();
    }

    private PendingIntent createPendingIntent() {
        // The request code and action both come from the stored time, so cancelAlarm rebuilds an
        // equal PendingIntent and cancels the one that was set.
        int requestCode = (int)(getNotifyTime() % Integer.MAX_VALUE);
        Intent intent = new Intent(application, GiftNotification.class);
        intent.setAction(requestCode + "");
        intent.putExtra("day", this.day);
        return PendingIntent.getBroadcast(application, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    private void scheduleAlarm() {
        long notifyTime = getNotifyTime();
        if (notifyTime <= System.currentTimeMillis()) return;
        AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notifyTime, createPendingIntent());
    }

    private long getNotifyTime() {
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong("day" + this.day, 0);
    }

    public int getItemId() {
        return itemId;
    }

    @Override
    public int compareTo(GiftItem another) {
        // Sorts gifts by ascending day index.
        return this.day - another.day;
    }

    public boolean isDue() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getNotifyTime());
        // Only the hour and minute are cleared, so a gift counts as due from about the start of
        // its unlock day, ahead of the 9:30 alarm.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        return System.currentTimeMillis() >= cal.getTimeInMillis();
    }

    public boolean isReceived() {
        DataManager mngr = DataManager.getInstance();
        return mngr.isItemBought(info.bookId);
    }

    public void claim() {
        // The "gift_2h" event is logged when the claim happens less than two hours after the
        // unlock time. Claims made before 9:30 on the unlock day give a negative elapsed time, so
        // they are logged as well.
        long elapsed_time = System.currentTimeMillis() - getNotifyTime();
        if (elapsed_time < 2 * 60 * 60 * 1000) {    // 2 hours
            try {
                JSONObject json = new JSONObject();
                json.put("event", "gift_2h");
                json.put("time", WebLogger.currentTimestamp());
                WebLogger.getInstance().enqueueLog(json.toString());
            } catch (JSONException ignore) {
            }
        }
        cancelAlarm();
        DataManager.getInstance().purchase(info);
    }
}
