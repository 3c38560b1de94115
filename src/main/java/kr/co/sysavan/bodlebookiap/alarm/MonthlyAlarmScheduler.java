/*
 * Schedules a year of monthly reminder pushes, using the song or story message set depending on
 * the current book mode. A single Calendar starts at 9:00 on the first of the current month and
 * moves forward one month per iteration. Each push takes its message and its ID offset from the
 * calendar month it lands in.
 */
package kr.co.sysavan.bodlebookiap.alarm;

import android.content.Context;

import java.util.Calendar;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.sspush.SSLocalPush;

public class MonthlyAlarmScheduler {
    // Schedules one local push at 9:00 on the first day of each of the next twelve months.
    public static void scheduleMonthlyAlarms(Context context) {
        int[] song_msgs = {
                R.string.song_monthly_alarm_jan,
                R.string.song_monthly_alarm_feb,
                R.string.song_monthly_alarm_mar,
                R.string.song_monthly_alarm_apr,
                R.string.song_monthly_alarm_may,
                R.string.song_monthly_alarm_jun,
                R.string.song_monthly_alarm_jul,
                R.string.song_monthly_alarm_aug,
                R.string.song_monthly_alarm_sep,
                R.string.song_monthly_alarm_oct,
                R.string.song_monthly_alarm_nov,
                R.string.song_monthly_alarm_dec,
        };
        int[] story_msgs = {
                R.string.story_monthly_alarm_jan,
                R.string.story_monthly_alarm_feb,
                R.string.story_monthly_alarm_mar,
                R.string.story_monthly_alarm_apr,
                R.string.story_monthly_alarm_may,
                R.string.story_monthly_alarm_jun,
                R.string.story_monthly_alarm_jul,
                R.string.story_monthly_alarm_aug,
                R.string.story_monthly_alarm_sep,
                R.string.story_monthly_alarm_oct,
                R.string.story_monthly_alarm_nov,
                R.string.story_monthly_alarm_dec,
        };

        // Only the day, hour and minute are changed here, so the month begins as the current one.
        // The loop advances it before the first push, which means the current month itself never
        // gets an alarm.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 0);

        int[] msgs;
        // The song and story sets use separate ID ranges, so the pushes from one mode never share
        // an ID with pushes from the other.
        int idBase;
        if (BookConfig.currentMode == BookConfig.BookMode.SongMode) {
            msgs = song_msgs;
            idBase = 5000;
        } else {
            msgs = story_msgs;
            idBase = 6000;
        }
        // The loop runs twelve times and each pass lands on a different month, so each month
        // index, and therefore each ID, is used exactly once per call.
        for (int i = 0; i < msgs.length; ++i) {
            cal.add(Calendar.MONTH, 1);
            // Calendar.MONTH is zero-based, so it indexes the message arrays directly. For
            // example, in May the first pass moves to June (5), giving ID 5005 in song mode and
            // the June message.
            int monthInt = cal.get(Calendar.MONTH);
            SSLocalPush.schedule(context, idBase + monthInt, cal, context.getString(msgs[monthInt]), "");
        }
    }
}
