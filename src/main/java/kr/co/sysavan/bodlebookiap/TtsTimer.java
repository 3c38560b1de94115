/*
 * Measures the time between calls to reportElapsed and queues a "tts" log event with that gap. The
 * first call only records a start time. The state is one unsynchronized static timestamp.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

class TtsTimer {
  public static long lastCallTime;

  public static void reportElapsed() {
    long prevTime = lastCallTime;
    long now = System.currentTimeMillis();
    if (prevTime == 0) {
      lastCallTime = now;
    } else {
      long elapsed = now - lastCallTime;
      lastCallTime = now;
      try {
        JSONObject log = new JSONObject();
        log.put("event", "tts");
        log.put("time", WebLogger.currentTimestamp());
        // Integer division truncates, so 2999 ms logs as 2.
        log.put("stime", elapsed / 1000l);
        WebLogger.getInstance().enqueueLog(log.toString());
      } catch (JSONException e) {
        // Ignore
      }
    }
  }
}
