/*
 * Records an app-jump action and its target URL, stamped with WebLogger's current timestamp, as a
 * JSON line queued on WebLogger. If building the JSON fails, the record is dropped silently.
 */
package kr.co.sysavan.bodlebookiap.appjump;

import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJumpLogger {
  private static final String TAG = "AppJump";

  public static void logAppJump(String action, String url) {
    try {
      JSONObject wjobj = new JSONObject();
      wjobj.put("event", "appjump");
      wjobj.put("action", action);
      wjobj.put("executeurl", url);
      wjobj.put("time", WebLogger.currentTimestamp());
      WebLogger.getInstance().enqueueLog(wjobj.toString());
    } catch (JSONException e) {
    }
  }
}
