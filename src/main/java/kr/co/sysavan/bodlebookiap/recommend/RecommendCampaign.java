/*
 * Per-campaign state kept in Prefs. The purchase flag, scheduled week, show count and shown flag
 * are stored under a fixed prefix plus the campaign id, so each campaign id gets its own values.
 * The constructor only holds the display data. Every state getter reads Prefs on each call and
 * falls back to a default when nothing is stored. markShown is the step that records a display,
 * and createDialog builds the popup that shows this campaign.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.Dialog;
import android.content.Context;

import kr.co.sysavan.bodlebookiap.Prefs;

public class RecommendCampaign {
    private static final String PURCHASED_KEY = "recommend_purchased";
    private static final String SCHEDULED_WEEK_KEY = "recommend_scheduled_week";
    private static final String SHOW_COUNT_KEY = "recommend_show_count";
    private static final String FIRED_TIME_KEY = "recommend_fired_time";

    private String campaignId;
    private String imageUrl;
    private String notifyMessage;
    private String notifyImage;

    private void incrementShowCount() {
        // Starts from 0 when no count is stored, so the first show stores 1.
        Prefs.put(SHOW_COUNT_KEY + campaignId, Integer.valueOf(getShowCount() + 1));
    }

    public RecommendCampaign(String campaignId, String imageUrl, String notifyMessage, String notifyImage) {
        this.campaignId = campaignId;
        this.imageUrl = imageUrl;
        this.notifyMessage = notifyMessage;
        this.notifyImage = notifyImage;
    }

    public long getFiredTime() {
        // Unlike the other keys, this one has no campaign id appended, so it holds the last show
        // time across all campaigns; 0 means no show yet.
        return Prefs.get(FIRED_TIME_KEY, Long.valueOf(0L));
    }

    public Dialog createDialog(Context context, int type) {
        return new RecommendPopupDialog(context, type, this);
    }

    public void setScheduledWeek(int week) {
        Prefs.put(SCHEDULED_WEEK_KEY + campaignId, Integer.valueOf(week));
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getNotifyImage() {
        return notifyImage;
    }

    public String getNotifyMessage() {
        return notifyMessage;
    }

    public int getScheduledWeek() {
        // -1 means no week has been scheduled.
        return Prefs.get(SCHEDULED_WEEK_KEY + campaignId, Integer.valueOf(-1));
    }

    public int getShowCount() {
        return Prefs.get(SHOW_COUNT_KEY + campaignId, Integer.valueOf(0));
    }


    public String getCampaignId() {
        return campaignId;
    }

    public void decrementScheduledWeek() {
        int scheduledWeek = getScheduledWeek();
        // Reads and writes back through Prefs; from the unset default -1 it stores -2.
        setScheduledWeek(scheduledWeek - 1);
    }

    public void markPurchased() {
        Prefs.put(PURCHASED_KEY + campaignId, Boolean.valueOf(true));
    }

    public void markShown() {
        incrementShowCount();

        Prefs.put(FIRED_TIME_KEY, Long.valueOf(System.currentTimeMillis()));
        Prefs.put("recommend_" + campaignId + "_shown", Boolean.valueOf(true));
    }

    public boolean isPurchased() {
        return Prefs.get(PURCHASED_KEY + campaignId, false);
    }

    public boolean isShown() {
        return Prefs.get("recommend_" + campaignId + "_shown", false);
    }
}
