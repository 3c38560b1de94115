/*
 * Parses one app entry of a JSON feed into an AppItem and, for entries whose state carries the
 * needs-check bit, decides whether the app is present on the device. parse combines a
 * caller-supplied set of installed ids with a PackageManager lookup of the entry's URL scheme. A
 * match stores a ready launch intent and may replace the bundle id with the package name that
 * resolved. The int state packs install status and display flags as bits, and each is* accessor
 * tests one bit.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.bodlebookiap.DataModels;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

public class AppItem {
    private static final String TAG = "Playground_AppItem";

    /**
     * State values are powers of two so several can share one int; for example 2|16 = 18 means
     * needs check and featured.
     */
    public static final int STATE_RESOLVABLE = 1;
    public static final int STATE_NEEDS_CHECK = 2;
    public static final int STATE_INSTALLED = 4;
    public static final int STATE_NOT_INSTALLED = 8;
    public static final int FEATURED_FLAG = 16;
    public static final int PROMOTED_FLAG = 32;
    public static final int HIDDEN_FLAG = 64;
    public static final int PINNED_FLAG = 128;

    /**
     * Combined masks built from the bits above; for example MASK_PINNED_INSTALLED is 4|128 = 132.
     */
    public static final int MASK_RESOLVABLE = (STATE_RESOLVABLE);
    public static final int MASK_CHECK = (STATE_NEEDS_CHECK);
    public static final int MASK_FEATURED_CHECK = (STATE_NEEDS_CHECK | FEATURED_FLAG);
    public static final int MASK_PROMOTED_CHECK = (STATE_NEEDS_CHECK | PROMOTED_FLAG);
    public static final int MASK_HIDDEN_CHECK = (STATE_NEEDS_CHECK | HIDDEN_FLAG);
    public static final int MASK_PINNED_INSTALLED = (STATE_INSTALLED | PINNED_FLAG);

    public String appId;
    public String urlScheme;
    public String bundleId;
    public DataModels.DownloadItem image;
    public String name;
    /**
     * Bitfield read from the JSON "state" value, defaulting to STATE_RESOLVABLE (1) when absent;
     * parse may overwrite it.
     */
    public Integer state;
    /**
     * Set only when the URL scheme resolves to an activity during parse; otherwise it stays null.
     */
    public Intent launchIntent;

    /**
     * Any exception while reading the JSON or querying the package manager is logged and null is
     * returned. installedIds is queried whenever the state has the needs-check bit, so it must be
     * non-null then.
     */
    public static AppItem parse(Application app, JSONObject json, HashSet<String> installedIds) {
        AppItem app_item = new AppItem();
        try {
            app_item.appId = json.optString("app_id");
            app_item.bundleId = json.optString("bundle_identifier");
            app_item.image = DataModels.DownloadItem.fromJson(json, "image", "image_checksum", null);
            app_item.name = json.optString("name", "");
            app_item.state = json.optInt("state", STATE_RESOLVABLE);
            app_item.urlScheme = json.optString("url_scheme");

            if (app_item.appId != null) {
                app_item.appId = app_item.appId.trim();
            }
            if (app_item.bundleId != null) {
                app_item.bundleId = app_item.bundleId.trim();
            }

            // Only entries flagged for checking are examined; a bare state of 1 skips install
            // detection and keeps its value.
            if ((app_item.state & STATE_NEEDS_CHECK) > 0) {
                boolean installed = installedIds.contains(app_item.bundleId);

                if (app_item.urlScheme != null && app_item.urlScheme.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_item.urlScheme));
                    PackageManager pm = app.getPackageManager();
                    List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
                    // The first resolving activity is accepted when the id set did not list the
                    // bundle, or when it did and the resolved package equals the bundle id
                    // ignoring case. If the set lists the bundle but the scheme resolves to
                    // another package, no launch intent is kept, though installed stays true.
                    if (!infoList.isEmpty() && (!installed || app_item.bundleId != null && app_item.bundleId.equalsIgnoreCase(infoList.get(0).activityInfo.packageName))) {
                        app_item.bundleId = infoList.get(0).activityInfo.packageName;
                        // Flags make the launched app start in a new task and reuse an instance
                        // already at the top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        app_item.launchIntent = intent;
                        installed = true;
                    }
                }

                if (installed) {
                    // Installed entries are reset to exactly STATE_INSTALLED (4), which drops
                    // every display flag; for example 18 becomes 4, so isFeatured then returns
                    // false.
                    app_item.state = STATE_INSTALLED;
                } else {
                    // Entries not found keep their flags and gain bit 8; for example 18 becomes
                    // 26.
                    app_item.state |= STATE_NOT_INSTALLED;
                }
            }

            return app_item;
        } catch (Exception e) {
            Logger.error(TAG, "parseAppItem", e);
        }
        return null;
    }

    /**
     * Each accessor masks a single bit; state is unboxed here, so it must be non-null.
     */
    public boolean isPromoted() {
        return (state & PROMOTED_FLAG) > 0;
    }

    public boolean isPinned() {
        return (state & PINNED_FLAG) > 0;
    }

    public boolean isFeatured() {
        return (state & FEATURED_FLAG) > 0;
    }

    public boolean isHidden() {
        return (state & HIDDEN_FLAG) > 0;
    }

    public boolean isInstalled() {
        return (state & STATE_INSTALLED) > 0;
    }
}
