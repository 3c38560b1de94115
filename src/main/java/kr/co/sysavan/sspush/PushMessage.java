/*
 * Holds the display data of one push notification. fillFromBundle is the main entry. It reads id,
 * message, title and badge from a Bundle, then takes icon defaults from PushSettings. Next it lets
 * an optional "sspush_json" JSON string override those values. Last it fills a missing title with
 * the app label and rewrites color tags when the message starts with the marker. create packs
 * separate strings into such a Bundle, and toBundle writes the fields out again under its own key
 * names.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
	public static final String ASSET_URL_PREFIX = "file:///android_asset/";
	
	public String msgId = "";
	public int badgeCount = 0;
	public boolean colorText = false;

	public int largeIconResId = 0;
	public int smallIconResId = 0;
	public int smallIconColor = 0xffffffff;
	public String imageUrl = null;
	
	public String title = null;
	public String message = "";

	public String campaignId = "";
	public int maxShowCount = 0;
	public String linkedPopupEventIdPrefix = "";
	
	/**
	 * A message starting with this prefix has its color tags converted and gets colorText set.
	 */
	static final String COLOR_TAG_MARKER = "#colortxt#";
	
	// Turns "[RRGGBB]text[-]" tags into <font> markup (API 24+) or strips them
	private String convertColorTags(String src) {
		int colorTagForwardIndex;
		int offset = 0;
		
		final int COLOR_TAG_LENGTH = 8;
		final int COLOR_TAG_MARKER_LENGTH = COLOR_TAG_MARKER.length();
		offset += COLOR_TAG_MARKER_LENGTH;
		
		// Callers reach this only when the message starts with the marker, so the marker is cut
		// off first.
		String work = src.substring(offset);
		
		// Tags are handled from the end toward the start, so rewriting the tail never shifts the
		// indexes still to be searched.
		int taggedStringIndex = work.lastIndexOf("[-]");
		
		while (taggedStringIndex > -1) {
			int backwardIndex = work.lastIndexOf(']', taggedStringIndex);
			
			colorTagForwardIndex = work.lastIndexOf('[', backwardIndex);
			// A tag counts only when '[' and ']' are seven apart, which means six characters sit
			// between them. For "a[FF0000]red[-]b", "[-]" is at 12, ']' at 8 and '[' at 1.
			if (colorTagForwardIndex > -1 && backwardIndex > -1 && backwardIndex - colorTagForwardIndex == COLOR_TAG_LENGTH - 1) { // COLOR TAG
				StringBuilder sb = new StringBuilder();
				
				int deviceSdkVersionCode = android.os.Build.VERSION.SDK_INT;
				final int NOUGAT = 24;
				// The text before '[' is kept as it is.
				sb.append(work, 0, colorTagForwardIndex);
				// The example becomes "a<font color=#FF0000>red</font>b" on API 24 and above, and
				// "aredb" below that.
				if (deviceSdkVersionCode >= NOUGAT) {
					sb.append("<font color=#");
					sb.append(work, colorTagForwardIndex + 1, backwardIndex);
					sb.append(">");
					sb.append(work, backwardIndex + 1, taggedStringIndex);
					sb.append("</font>");

					// "[-]" is three characters, so whatever follows it is appended only when
					// present.
					if (work.length() > taggedStringIndex + 3) {
						sb.append(work, taggedStringIndex + 3, work.length());
					}
				} else {
					sb.append(work, backwardIndex + 1, taggedStringIndex);
					if (work.length() > taggedStringIndex + 3) {
						sb.append(work, taggedStringIndex + 3, work.length());
					}
				}
				work = sb.toString();
			}
			
			// The next search starts from the current '['; when that index is -1, lastIndexOf
			// returns -1 and the loop ends.
			taggedStringIndex = work.lastIndexOf("[-]", colorTagForwardIndex);
		}
		
		return work;
	}
	
	/**
	 * Uses the same keys that fillFromBundle reads but sets no "badge", and drops the flag that
	 * says whether the JSON parsed.
	 */
	public static PushMessage create(Context context, String msgId, String title, String message, String sspushJsonString) {
		PushMessage rtnVal = new PushMessage();
		
		Bundle bundle = new Bundle();
		bundle.putString("msg_id", msgId);
		bundle.putString("title", title);
		bundle.putString("msg", message);
		bundle.putString("sspush_json", sspushJsonString);
		
		rtnVal.fillFromBundle(context, bundle);
		return rtnVal;
	}
	
	/**
	 * fillFromBundle reads the badge from "badge" or the JSON, and the icons from PushSettings, so
	 * feeding this bundle back to it restores neither of them.
	 */
	public Bundle toBundle() {
		Bundle result = new Bundle();
		result.putString("msg_id", this.msgId);
		result.putInt("badge_cnt", this.badgeCount);
		result.putInt("large_icon_resid", this.largeIconResId);
		result.putInt("small_icon_resid", this.smallIconResId);
		result.putInt("small_icon_color_value", this.smallIconColor);
		result.putString("img_url", this.imageUrl);
		result.putString("title", this.title);
		result.putString("msg", this.message);
		result.putString("campaign_id", this.campaignId);
		result.putInt("max_show_cnt", this.maxShowCount);
		result.putString("linked_popup_event_id_prefix", this.linkedPopupEventIdPrefix);
		
		return result;
	}
	
	public boolean fillFromBundle(Context context, Bundle source) {
		PackageManager pm = context.getPackageManager();
		boolean isSsPushMessage = false;
		
		String castedValue = source.getString("msg_id");
		// A missing id or message becomes empty, while title may stay null until the app-label
		// fallback below.
		msgId = castedValue != null ? castedValue : "";
		castedValue = source.getString("msg");
		message = castedValue != null ? castedValue : "";
		castedValue = source.getString("title");
		title = castedValue;

		int iconId = PushSettings.getDefaultIconResId(context);
		// A stored default icon of -1 or 0 counts as unset, so the app's own icon is used.
		if (iconId == -1 || iconId == 0) {
			iconId = context.getApplicationInfo().icon;
		}
		largeIconResId = iconId;
		smallIconResId = PushSettings.getSmallIconResId(context);
		smallIconColor = PushSettings.getSmallIconColor(context);
		
		try {
			// The badge is taken from a string; a non-numeric value is ignored and badgeCount
			// stays 0.
			castedValue = source.getString("badge");
			if (castedValue != null && castedValue.length() > 0) {
				badgeCount = Integer.parseInt(castedValue);
			}
		} catch (Exception e) {
		};
		
		String jsonString = source.getString("sspush_json");
		if (jsonString != null) {
			try {
				JSONObject json = new JSONObject(jsonString);

				// Keys present in the JSON override the bundle values. Absent keys keep the bundle
				// values for badge, title and message, while imageUrl becomes null.
				badgeCount = json.optInt("badge_cnt", badgeCount);
				imageUrl = json.optString("img_url", null);
				title = json.optString("title", title);
				message = json.optString("msg", message);
				campaignId = json.optString("campaign_id", "").trim();
				maxShowCount = json.optInt("max_show_cnt", 0);
				linkedPopupEventIdPrefix = json.optString("linked_popup_event_id_prefix", "");
				// Only a JSON string that parses marks this as an SSPush message; invalid JSON is
				// logged and the bundle values stay.
				isSsPushMessage = true;
			} catch (JSONException e) {
				Log.e(PushSettings.LOG_TAG, "", e);
			}
		}
		
		if (title == null) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		// Trimming is safe here because title can no longer be null.
		title = title.trim();
		
		colorText = message.startsWith(COLOR_TAG_MARKER);
		if (colorText) {
			message = convertColorTags(message);
		}

		return isSsPushMessage;
	}

}
