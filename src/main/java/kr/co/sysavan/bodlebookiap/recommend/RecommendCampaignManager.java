package kr.co.sysavan.bodlebookiap.recommend;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspush.LocalPushData;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weekly recommend campaigns: the first-place popup at play count 5, one popup per weekly time
 * slot, and local pushes for the weeks still to come.
 */
public class RecommendCampaignManager {
	private static final String TAG = "RecommendManager";

	private static final String KEY_INSTALLED_TIME = "recommend_installed_time";
	private static final String KEY_INITIAL_SCHEDULE_DONE = "recommend_initial_schedule_done";

	private static RecommendCampaignManager instance;

	private Application application;
	/**
	 * Push ids are this base plus the numeric campaign id, e.g. campaign "12" gets 4012.
	 */
	private final int notificationIdBase = 4000;

	private long installedTime = 0;
	private static long startOfWeek;

	private ArrayList<RecommendCampaign> recommendItems = new ArrayList<RecommendCampaign>();
	private ArrayList<TimeRanges> timeSlots = new ArrayList<TimeRanges>();
	private int popupSlotIndex = -1;

	private RecommendCampaignManager() {
	}

	/**
	 * JSONArray 형식의 데이터를 인스턴스 배열 형식으로 파싱
	 * 
	 * @param recommends
	 *            추천 캠페인 데이터
	 */
	private void parseRecommends(JSONArray recommends) {
		try {
			ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
			for (int i = 0; i < recommends.length(); i++) {
				jsonList.add(recommends.getJSONObject(i));
			}
			// Sorted as strings, so "10" comes before "2"; the sorted position becomes each item's
			// scheduled week.
			Collections.sort(jsonList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject first, JSONObject second) {
					return first.optString("recommend_type").compareTo(second.optString("recommend_type"));
				}
			});

			// 알림 이미지가 없는 항목은 앞 항목의 알림 이미지를 그대로 사용
			String notifyImage = null;
			recommendItems.clear();
			for (JSONObject json : jsonList) {
				String campaignId = json.getString("storelist_item_id");
				String popupImage = DataManager.relativeKey(json.getJSONObject("image").getString("url"));
				String notifyMessage = json.optString("notify_message");
				// An absent notify_image or one of size 0 keeps the previous item's image; the
				// first item then has none.
				if (json.optJSONObject("notify_image") != null) {
					if (json.getJSONObject("notify_image").getInt("size") > 0) {
						notifyImage = DataManager
								.relativeKey(json.getJSONObject("notify_image").getString("url"));
					}
				}
				recommendItems.add(new RecommendCampaign(campaignId, popupImage, notifyMessage, notifyImage));
			}
		} catch (Exception e) {
			// recommendItems was cleared before the loop, so a failure leaves only the items
			// parsed before it.
			Logger.error(TAG, e.toString());
		}
	}

	/**
	 * 추천 스토어 아이템을 각 주차가 무엇인지 구분 <br/>
	 * 예> 0: 첫자리, 1: 1주차, 2: 2주차 등
	 */
	private void applyInitialSchedule() {
		// Once the flag is set, later lists skip this step entirely.
		if (Prefs.get(KEY_INITIAL_SCHEDULE_DONE, false))
			return;

		for (int i = 0; i < recommendItems.size(); i++) {
			RecommendCampaign item = recommendItems.get(i);
			item.setScheduledWeek(i);

			// 이전에 구입한 적이 있는 추천 상품은 구입함 상태로 초기화
			int itemId = Integer.parseInt(item.getCampaignId());
			if (DataManager.getInstance().findItemById(itemId).bought) {
				item.markPurchased();
			}
		}

		// 스케줄 초기화는 한 번만 하도록 플래그 저장
		Prefs.put(KEY_INITIAL_SCHEDULE_DONE, true);
	}

	private void findCurrentSlot() {
		// -1 means that now falls in no slot.
		popupSlotIndex = -1;
		long now = Calendar.getInstance().getTimeInMillis();
		for (int i = 0; i < timeSlots.size(); i++) {
			TimeRanges ranges = timeSlots.get(i);
			// The first slot whose ranges contain now is taken.
			if (ranges.isInFirstRange(now) || ranges.isInSecondRange(now)) {
				popupSlotIndex = i;
				break;
			}
		}
	}

	/**
	 * 추천 스토어의 타임프레임 계산
	 */
	private void buildTimeSlots() {
		timeSlots.clear();
		Calendar now = Calendar.getInstance();
		for (int slotIndex = 0; slotIndex < recommendItems.size(); ++slotIndex) {
			TimeRanges ranges = new TimeRanges();

			// 해당 주 기준일 0시 ~ 19시 30분
			now.setTimeInMillis(startOfWeek);
			// Slot i begins i weeks after startOfWeek.
			now.add(Calendar.DATE, slotIndex * 7);
			now.set(Calendar.HOUR_OF_DAY, 0);
			long start = now.getTimeInMillis();
			Logger.debug(TAG, "Time Slot 1 Start: " + now.getTime());
			now.set(Calendar.HOUR_OF_DAY, 19);
			now.set(Calendar.MINUTE, 30);
			long end = now.getTimeInMillis();
			Logger.debug(TAG, "Time Slot 1 End: " + now.getTime());
			ranges.setFirstRange(start, end);

			// 19시 31분 ~ 52시간 뒤의 59분
			now.add(Calendar.MINUTE, 1);
			start = now.getTimeInMillis();
			Logger.debug(TAG, "Time Slot 2 Start: " + now.getTime());
			// From Friday 19:31, 52 hours later is Sunday 23:31; setting the minute to 59 makes
			// the range end at Sunday 23:59.
			now.add(Calendar.HOUR_OF_DAY, 52);
			now.set(Calendar.MINUTE, 59);
			end = now.getTimeInMillis();
			Logger.debug(TAG, "Time Slot 2 End: " + now.getTime());
			ranges.setSecondRange(start, end);

			timeSlots.add(ranges);
		}
	}

	private void initInstalledTime() {
		// 최초 설치 시각 초기화
		installedTime = Prefs.get(KEY_INSTALLED_TIME, 0L);
		// The install time is stored once and reused on every later run, so the weekly schedule
		// never moves.
		if (installedTime != 0L)
			return;

		installedTime = System.currentTimeMillis();
		Prefs.put(KEY_INSTALLED_TIME, installedTime);

		Calendar installed = Calendar.getInstance();
		installed.setTimeInMillis(installedTime);
		Logger.debug(TAG, "installedTime: " + installed.getTime());
	}

	/**
	 * 추천상품 주간 타이머의 기준이 되는 날을 계산 <br/>
	 * 설치일이 금요일이나 토요일이면 그 다음 주 금요일을 기준점으로 설정
	 */
	private void computeStartOfWeek() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(installedTime);

		// Calendar numbers Friday as 6 and Saturday as 7.
		int firstDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		if (6 <= firstDayOfWeek && firstDayOfWeek <= 7)
			c.add(Calendar.DAY_OF_YEAR, 7);

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		// With a week starting on Sunday, an install on Wednesday gives the Friday two days later,
		// and an install on Saturday gives the Friday six days later.
		c.set(Calendar.DAY_OF_WEEK, 6); // 금요일
		startOfWeek = c.getTimeInMillis();
		Logger.debug(TAG, "mStartDayOfWeeklyRecommend: " + c.getTime());
	}

	public static RecommendCampaignManager getInstance() {
		if (instance == null) {
			instance = new RecommendCampaignManager();
		}
		return instance;
	}

	/**
	 * notification id 를 추천 상품 id 를 기준으로 만들어 두었으므로, 추천 데이터를 새로 받았을 때 지금 등록되어 있는<br/>
	 * notification 을 취소하는 용도
	 */
	public void cancelLocalPushes() {
		for (RecommendCampaign item : recommendItems) {
			int notificationId = notificationIdBase + Integer.parseInt(item.getCampaignId());
			SSLocalPush.cancel(application, notificationId);
		}
	}

	/**
	 * 로컬푸시 등록에 사용할 application 지정
	 */
	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * 플레이 횟수가 5일 때 첫자리 추천 팝업을 큐에 밀어 넣음<br/>
	 */
	public void enqueueFirstPopup(final Context context, final DialogInterface.OnDismissListener listener,
			ArrayList<Runnable> popupQueue) {
		// Runs only when the play count is exactly 5.
		if (DataManager.getInstance().getPlayCount() != 5)
			return;

		RecommendCampaign item = null;
		boolean shouldShow = false;
		for (int i = 0; i < recommendItems.size(); i++) {
			item = recommendItems.get(i);
			if (item.getScheduledWeek() != 0) // 우선 실행 스펙에만 팝업 보여지도록
				continue;

			if (item.isPurchased()) // 구입되었다면 무시
				continue;

			if (!item.isShown()) { // 구입안되었는데 첫주차 안띄웠으면 보여줌
				shouldShow = true;
				break;
			}
		}

		if (!shouldShow)
			return;

		// item is the entry the loop stopped on. pushOrigin is 0 here; slot popups pass 1 or 2.
		final Dialog dialog = item.createDialog(context, 0);
		// The dialog is built now; the listener is attached and the dialog shown only when the
		// queue runs this.
		popupQueue.add(new Runnable() {
			@Override
			public void run() {
				dialog.setOnDismissListener(listener);
				dialog.show();
			}
		});
		Logger.debug(TAG, "Popup " + item.getCampaignId() + " is enqueued");
	}

	/**
	 * 추천 캠페인 데이터를 새로 받았을 때 갱신
	 * 
	 * @param recommends
	 *            추천 캠페인 데이터
	 */
	public void refreshRecommends(JSONArray recommends) {
		// The pushes of the campaigns held so far are cancelled before the new list replaces them.
		cancelLocalPushes();
		// Order matters: install time before start of week, parsing before the initial schedule,
		// and slots before the slot search and pushes, which index timeSlots.
		initInstalledTime();
		computeStartOfWeek();
		parseRecommends(recommends);
		applyInitialSchedule();
		buildTimeSlots();
		findCurrentSlot();
		scheduleLocalPushes();
	}

	/**
	 * setApplication 에서 지정된 application 반환
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * 이번주 노출할 추천상품이 있으면 그 추천상품의 팝업을 큐에 밀어 넣음<br/>
	 */
	public void enqueueSlotPopup(Context context, final DialogInterface.OnDismissListener onDismissListener,
			ArrayList<Runnable> popupQueue) {
		// 현재 노출 중이어야 하는 slot 정보가 없으면 무시
		if (popupSlotIndex < 0)
			return;

		for (int itemIndex = 0; itemIndex < recommendItems.size(); itemIndex++) {
			RecommendCampaign item = recommendItems.get(itemIndex);
			if (item.isPurchased()) // 구입되었다면 무시
				continue;

			int week = item.getScheduledWeek();
			// Slot i belongs to the unpurchased item scheduled for week i + 1. Week 0 is used only
			// for the first popup.
			if (week == popupSlotIndex + 1) { // 이번주에 해당하는 추천상품과 보여줄 주차가 일치시
				TimeRanges ranges = timeSlots.get(popupSlotIndex);
				long now = Calendar.getInstance().getTimeInMillis();
				long lastTime = item.getFiredTime();
				if (ranges.isInFirstRange(now) && ranges.isInFirstRange(lastTime)
						|| ranges.isInSecondRange(now) && ranges.isInSecondRange(lastTime)) {
					// 현재시간과 이전 실행시간이 같은 슬롯내에 있을 때 무시
					break;
				}

				int pushOrigin = 0;
				if (ranges.isInFirstRange(now))
					pushOrigin = 1;
				else if (ranges.isInSecondRange(now))
					pushOrigin = 2;

				final Dialog dialog = item.createDialog(context, pushOrigin);
				popupQueue.add(new Runnable() {
					@Override
					public void run() {
						dialog.setOnDismissListener(onDismissListener);
						dialog.show();
					}
				});
				Logger.debug(TAG, "Popup " + item.getCampaignId() + " is enqueued");
				break;
			}
		}
	}

	public long getStartOfWeek() {
		return startOfWeek;
	}

	/**
	 * 추천 데이터를 로컬푸시로 등록
	 */
	public void scheduleLocalPushes() {
		for (int index = 0; index < recommendItems.size(); index++) {
			RecommendCampaign item = recommendItems.get(index);
			// An item for week w is pushed at the start of the second range of slot w - 1.
			if (item.getScheduledWeek() <= 0) // 표시하려는 주차가 0이면 무시
				continue;

			if (item.isPurchased()) // 구입되었다면 무시
				continue;

			// 두번 째 타임 스팬이 현재보다 과거면 무시
			long now = Calendar.getInstance().getTimeInMillis();

			Calendar pushCal = Calendar.getInstance();
			pushCal.setTimeInMillis(timeSlots.get(item.getScheduledWeek() - 1).getSecondStart());

			// Pushes whose time has already passed are not scheduled.
			if (now >= pushCal.getTimeInMillis())
				continue;

			int notificationId = notificationIdBase + Integer.parseInt(item.getCampaignId());
			LocalPushData push = new LocalPushData(notificationId, pushCal, item.getNotifyMessage(), "",
					FileHelper.getInstance().getInternalPath(item.getNotifyImage()), false);
			SSLocalPush.schedule(application, push);
			Logger.debug(TAG, "Recommend Notification: " + pushCal);
		}
	}

	/**
	 * 새로 구입된 추천 상품을 반영하고 이후 주차 스케줄을 조정
	 */
	public void onRecommendPurchased() {
		for (int i = 0; i < recommendItems.size(); i++) {
			RecommendCampaign item = recommendItems.get(i);

			int itemId = Integer.parseInt(item.getCampaignId());
			boolean owned = DataManager.getInstance().findItemById(itemId).bought;
			if (owned && !item.isPurchased()) {
				Logger.debug(TAG, "새로 구입됨: " + itemId);

				item.markPurchased();

				// 아직 보여지지 않은 상품을 구입했을 때는 이후 팝업 표시 지점 조정
				if (!item.isShown()) {
					Logger.debug(TAG, "스케줄 조정");
					for (int j = i + 1; j < recommendItems.size(); j++) {
						RecommendCampaign nextItem = recommendItems.get(j);
						nextItem.decrementScheduledWeek();
					}
				}
			}
		}

		// 구매 처리 후 푸시를 모두 갱신
		cancelLocalPushes();
		scheduleLocalPushes();
	}
}
