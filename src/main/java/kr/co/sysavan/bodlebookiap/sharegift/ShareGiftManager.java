/*
 * Runs config-driven gift events: a user invites friends through KakaoLink or shares a text
 * message, and in return receives a configured store item without paying. getGiftEvents builds the
 * list of events not yet rewarded, and showGiftDialog offers one of them. A Kakao invite stores a
 * random token in the "kakaogift" prefs, and handleGiftIntent turns that token into a success flag
 * when the app is launched through the invite link. A text share sets its flag in the "sharegift"
 * prefs once a target app is chosen. addKakaoGifts and addShareGifts then turn set flags into
 * purchases.
 */
package kr.co.sysavan.bodlebookiap.sharegift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import kr.co.sysavan.bodlebookiap.ConfigMap;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.KakaoLinkClient;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ShareLauncher;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGiftManager {
	static final String TAG = "ShareGiftMgr";

	public enum GiftType {
		KakaoLink, TextShare
	};

	public static class GiftEvent {
		public GiftType type;
		public String prefix;

		public int albumItemId;
		public int storeItemId;
	}

	/**
	 * Only a launch URI with a kakaogifttoken query parameter counts. A token that was never
	 * stored by showKakaoGiftDialog on this device finds no prefix and changes nothing. The
	 * success flag it sets is read later by addKakaoGifts.
	 */
	public static void handleGiftIntent(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null) {
			return;
		}
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		String kakaoGiftToken = data.getQueryParameter("kakaogifttoken");
		Logger.info(TAG, "kakaogifttoken = " + kakaoGiftToken);
		if (kakaoGiftToken == null) {
			return;
		}
		SharedPreferences prefs = kakaoGiftPrefs(activity);
		String prefix = prefs.getString("token_" + kakaoGiftToken, null);
		if (prefix != null) {
			SharedPreferences.Editor editor = kakaoGiftPrefs(activity).edit();
			editor.putBoolean("success_" + prefix, true);
			editor.commit();
		}
	}

	/**
	 * Dispatches on the gift type, so the caller passes the event exactly as getGiftEvents built
	 * it.
	 */
	public static void showGiftDialog(Activity activity, GiftEvent gift) {
		if (gift.type == GiftType.KakaoLink) {
			showKakaoGiftDialog(activity, gift);
		} else if (gift.type == GiftType.TextShare) {
			showShareGiftDialog(activity, gift);
		}
	}

	/**
	 * Shared by both dialog methods. While it is non-null, any further request returns at once, so
	 * only one gift dialog shows at a time. The dismiss listener sets it back to null.
	 */
	private static AlertDialog currentDialog;

	public static void showKakaoGiftDialog(final Activity activity, GiftEvent gift) {
		if (currentDialog != null) {
			return;
		}
		final String prefix = gift.prefix;
		final ConfigMap config = DataManager.getInstance().getConfig();
		currentDialog = new AlertDialog.Builder(activity).setTitle("EVENT")
				.setMessage(config.getString(prefix + "_alertmsg")).setNegativeButton("나중에", null)
				.setPositiveButton("초대 하기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Map<String, String>> installTrackParams = new ArrayList<Map<String, String>>();
						// A fresh UUID per invite maps this invitation back to its prefix. Only
						// the Android executeurl carries it, so only an Android launch through the
						// link can set the success flag.
						String kakaoGiftToken = UUID.randomUUID().toString();
						// The token is committed before the link is sent, so it stays stored even
						// if sending fails below.
						SharedPreferences.Editor editor = kakaoGiftPrefs(activity).edit();
						editor.putString("token_" + kakaoGiftToken, prefix);
						editor.commit();

						Map<String, String> deviceTarget = new Hashtable<String, String>(1);
						deviceTarget.put("os", "android");
						deviceTarget.put("devicetype", "phone");
						deviceTarget.put("installurl", config.getString(prefix + "_aos_installurl"));
						deviceTarget.put("executeurl", config.getString(prefix + "_aos_executeurl") + "?kakaogifttoken="
								+ kakaoGiftToken);
						installTrackParams.add(deviceTarget);

						deviceTarget = new Hashtable<String, String>(1);
						deviceTarget.put("os", "ios");
						deviceTarget.put("devicetype", "phone");
						deviceTarget.put("installurl", config.getString(prefix + "_ios_installurl"));
						deviceTarget.put("executeurl", config.getString(prefix + "_ios_executeurl"));
						installTrackParams.add(deviceTarget);

						KakaoLinkClient kakaoLink = KakaoLinkClient.getInstance(activity.getApplicationContext());

						String link = config.getStringOrDefault(prefix + "_url", "http://");
						String toastMsg = config.getStringOrDefault(prefix + "_katalkmsg", "");
						// Any failure in the package lookups or in sendLink is swallowed, and the
						// dialog simply closes.
						try {
							PackageManager packageManager = activity.getPackageManager();
							ApplicationInfo info = packageManager.getApplicationInfo(activity.getPackageName(), 0);
							PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
							kakaoLink.sendLink(activity, link, toastMsg, activity.getPackageName(),
									packageInfo.versionName, packageManager.getApplicationLabel(info).toString(),
									"UTF-8", installTrackParams);
						} catch (Exception e) {
						}
					}
				}).show();
		// The listener is attached after show(). It clears the shared slot whichever button closed
		// the dialog.
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				currentDialog = null;
			}
		});
	}

	private static void showShareGiftDialog(final Activity activity, GiftEvent gift) {
		if (currentDialog != null) {
			return;
		}
		final String prefix = gift.prefix;
		final ConfigMap config = DataManager.getInstance().getConfig();
		currentDialog = new AlertDialog.Builder(activity).setTitle("EVENT")
				.setMessage(config.getString(prefix + "_alertmsg")).setNegativeButton(R.string.sharegiftdlg_later, null)
				.setPositiveButton(R.string.sharegiftdlg_share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the ThreeG and Wifi network types go on to share. Any other type
						// shows a not-connected notice and ends the click without sharing.
						PatchManager.NetworkType net = PatchManager.getInstance().getNetworkType();
						if (net != PatchManager.NetworkType.ThreeG && net != PatchManager.NetworkType.Wifi) {
							new AlertDialog.Builder(activity).setMessage(R.string.network_not_connected)
									.setPositiveButton(R.string.confirm, null).show();
							return;
						}

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, config.getString(prefix + "_sendmsg"));
						intent.setType("text/plain");

						// A missing key defaults to "TRUE". The comparison ignores case, so "true"
						// and "TRUE" both enable free app choice.
						boolean selectable = "true".equalsIgnoreCase(config.getStringOrDefault(prefix
								+ "_selectable_apps", "TRUE"));
						String[] recommended = config.getStringArray(prefix + "_app_priority");
						ShareLauncher.launch(activity, intent, 0, null, recommended, selectable,
								new ShareLauncher.ShareResultCallback() {

									@Override
									public void onResult(Activity activity, Intent intent, int resultCode,
											String pkgName) {
										// A non-null intent means a share target was chosen. The
										// success flag is committed before the log entry and
										// before the target activity starts, so the gift is
										// recorded whatever the target app then does.
										if (intent != null) {
											SharedPreferences.Editor editor = shareGiftPrefs(activity).edit();
											editor.putBoolean("success_" + prefix, true);
											editor.commit();

											// A JSONException while building the log entry only
											// skips that log.
											try {
												JSONObject data = new JSONObject();
												data.put("event", "share_gift");
												data.put("pkg", pkgName);
												data.put("time", WebLogger.currentTimestamp());
												WebLogger.getInstance().enqueueLog(data.toString());
											} catch (JSONException e) {
											}
											activity.startActivity(intent);
										} else {
											try {
												JSONObject data = new JSONObject();
												data.put("event", "share_gift_cancel");
												data.put("time", WebLogger.currentTimestamp());
												WebLogger.getInstance().enqueueLog(data.toString());
											} catch (JSONException e) {
											}
										}
									}
								});

					}
				}).show();
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				currentDialog = null;
			}
		});
	}

	/**
	 * For each trimmed prefix in "kakaogiftprefixes", the method skips a missing item id (-1) and
	 * an item already bought. It purchases the item only if its success flag is set and the item
	 * is found. It returns true if at least one purchase happened. Example: prefixes "a" and "b",
	 * with only success_a set and neither item bought, gives one purchase and true.
	 */
	public static boolean addKakaoGifts(Context context) {
		boolean added = false;
		ConfigMap config = DataManager.getInstance().getConfig();
		String[] prefixes = config.getStringArray("kakaogiftprefixes");
		for (String rawPrefix : prefixes) {
			String prefix = rawPrefix.trim();
			int pid = config.getIntOrDefault(prefix + "_gift_store_item_id", -1);
			if (pid == -1) {
				continue;
			}

			// Checking ownership first keeps a set flag from buying the same item again on later
			// calls.
			if (DataManager.getInstance().isItemBought(pid)) {
				continue;
			}

			SharedPreferences pref = kakaoGiftPrefs(context);
			if (pref.getBoolean("success_" + prefix, false)) {
				StoreItem item = DataManager.getInstance().findItemById(pid);
				if (item != null) {
					Logger.info(TAG, "added kakaogift " + prefix + " " + item.getName());
					DataManager.getInstance().purchase(item);
					added = true;
				}
			}
		}
		return added;
	}

	/**
	 * Follows the same steps as addKakaoGifts but reads "sharegiftprefixes" and the "sharegift"
	 * prefs. Because the two channels use separate pref files, the same prefix used by both keeps
	 * two separate success flags.
	 */
	public static boolean addShareGifts(Context context) {
		boolean added = false;
		ConfigMap config = DataManager.getInstance().getConfig();
		String[] prefixes = config.getStringArray("sharegiftprefixes");
		for (String rawPrefix : prefixes) {
			String prefix = rawPrefix.trim();
			int pid = config.getIntOrDefault(prefix + "_gift_store_item_id", -1);
			if (pid == -1) {
				continue;
			}

			if (DataManager.getInstance().isItemBought(pid)) {
				continue;
			}

			SharedPreferences pref = shareGiftPrefs(context);
			if (pref.getBoolean("success_" + prefix, false)) {
				StoreItem item = DataManager.getInstance().findItemById(pid);
				if (item != null) {
					Logger.info(TAG, "added sharegift " + prefix + " " + item.getName());
					DataManager.getInstance().purchase(item);
					added = true;
				}
			}
		}
		return added;
	}

	/**
	 * Runs only when KakaoLink is available. It marks every configured Kakao gift item as not
	 * bought, with itemState 2, on the StoreItem objects returned by findItemById.
	 */
	public static void resetKakaoGifts(Context context) {
		ConfigMap config = DataManager.getInstance().getConfig();
		if (!KakaoLinkClient.getInstance(context.getApplicationContext()).isAvailable()) {
			return;
		}
		String[] prefixes = config.getStringArray("kakaogiftprefixes");
		// The set collapses prefixes that share an item id, so each item is reset once. Ids with
		// no matching item are skipped by the null check.
		HashSet<Integer> pids = new HashSet<Integer>();
		for (String rawPrefix : prefixes) {
			String prefix = rawPrefix.trim();
			int pid = config.getIntOrDefault(prefix + "_gift_store_item_id", -1);
			pids.add(pid);
		}
		for (int pid : pids) {
			StoreItem item = DataManager.getInstance().findItemById(pid);
			if (item != null) {
				item.itemState = 2;
				item.bought = false;
			}
		}
	}

	private static SharedPreferences kakaoGiftPrefs(Context context) {
		return context.getSharedPreferences("kakaogift", Context.MODE_PRIVATE);
	}

	private static SharedPreferences shareGiftPrefs(Context context) {
		return context.getSharedPreferences("sharegift", Context.MODE_PRIVATE);
	}

	/**
	 * Kakao events come first and are added only when KakaoLink is available. Text-share events
	 * follow, whether or not KakaoLink is available. In both loops, a prefix whose store item is
	 * already bought produces no event.
	 */
	public static ArrayList<GiftEvent> getGiftEvents(Context context) {
		ArrayList<GiftEvent> events = new ArrayList<GiftEvent>();
		ConfigMap config = DataManager.getInstance().getConfig();
		KakaoLinkClient kakaoLink = KakaoLinkClient.getInstance(context.getApplicationContext());
		if (kakaoLink.isAvailable()) {
			String[] prefixes = config.getStringArray("kakaogiftprefixes");
			for (String rawPrefix : prefixes) {
				String prefix = rawPrefix.trim();
				int storeItemId = config.getIntOrDefault(prefix + "_gift_store_item_id", -1);
				if (DataManager.getInstance().isItemBought(storeItemId)) {
					continue;
				}
				GiftEvent event = new GiftEvent();
				event.type = GiftType.KakaoLink;
				event.prefix = prefix;
				// The event's ids are read with getInt, unlike the bought check above, which falls
				// back to -1 when the key is missing.
				event.albumItemId = config.getInt(prefix + "_gift_album_item_id");
				event.storeItemId = config.getInt(prefix + "_gift_store_item_id");
				events.add(event);
			}
		}

		String[] prefixes = config.getStringArray("sharegiftprefixes");
		for (String rawPrefix : prefixes) {
			String prefix = rawPrefix.trim();
			int storeItemId = config.getIntOrDefault(prefix + "_gift_store_item_id", -1);
			if (DataManager.getInstance().isItemBought(storeItemId)) {
				continue;
			}
			GiftEvent event = new GiftEvent();
			event.type = GiftType.TextShare;
			event.prefix = prefix;
			event.albumItemId = config.getInt(prefix + "_gift_album_item_id");
			event.storeItemId = config.getInt(prefix + "_gift_store_item_id");
			events.add(event);
		}
		return events;
	}
}
