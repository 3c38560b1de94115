/*
 * An EventTracker that drops every event and screen view, used while no FirebaseAnalytics instance
 * exists.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.os.Bundle;

public class NoOpTracker extends EventTracker {
  public NoOpTracker() {
    super(null);
  }

  @Override
  public void sendEvent(Bundle b) {
  }

  @Override
  public void sendScreenView(String name) {
  }
}
