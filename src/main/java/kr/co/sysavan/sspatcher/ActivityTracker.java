/*
 * Records which activities of the app are started and which one was last resumed, using activity
 * lifecycle callbacks. register installs one shared ActivityRecorder. From then on the callbacks
 * update its activity set and class field, and the static getters read them. Before registration,
 * or below API 14 where register does nothing, the getters return null and false.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

/**
 * 어플에 생성되는 Activity가 무엇인지 기록한다.
 * 이 클래스는 Application.ActivityLifecycleCallbacks 을 이용한다. 따라서 API 14이상부터 사용가능하다. 이하 버전일 경우
 * 아무 일도 발생하지 않는다. {@link #hasVisibleActivities()} 은 항상 'false'를 응답한다.
 *
 */
public class ActivityTracker {

	private static ActivityRecorder tracker;

	public static Class<? extends Activity> getCurrentActivityClass() {
		if (tracker != null) {
			return tracker.currentActivityClass;
		}

		return null;
	}

	public static void register(Application app) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Registration happens once: a null app or any later call is ignored, so
			// AppContextHolder.init also runs only on the first successful call.
			if (app != null && tracker == null) {
				AppContextHolder.init(app);
				tracker = new ActivityRecorder();
				app.registerActivityLifecycleCallbacks(tracker);
			}
		}
	}

	public static boolean hasVisibleActivities() {
		if (tracker != null) {
			return !tracker.startedActivities.isEmpty();
		}

		return false;
	}

	/**
	 * onStart 되었으나 아직 onStop 되지 않은 액티비티들을 저장함.
	 *
	 */
	@TargetApi(14)
	private static class ActivityRecorder implements Application.ActivityLifecycleCallbacks {

		/**
		 * Used as a set of the activities between onStart and onStop; the weak keys do not keep an
		 * activity object alive.
		 */
		WeakHashMap<Activity, Void> startedActivities = new WeakHashMap<Activity, Void>();
		Class<? extends Activity> currentActivityClass = null;

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity) {
			startedActivities.put(activity, null);
			// This is never cleared on stop, so it keeps the last resumed class even when no
			// activity is visible.
			this.currentActivityClass = activity.getClass();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivities.put(activity, null);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedActivities.remove(activity);
		}
	}
}
