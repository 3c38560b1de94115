/*
 * Collects analytics events as JSON and queues each one as an SQL insert. Queued inserts are moved
 * into a local SQLite table and uploaded to a log server in batches of up to 50 rows.
 * initWithVariant must run first: it stores the application, creates the database helper and fills
 * the device fields sent with every batch; until then, events only build up in memory. Each
 * enqueueLog call flushes the pending inserts and tries an upload. The HTTP request runs on a
 * single-thread executor; rows are marked while in flight, then deleted on success or returned to
 * the queue on failure. markActive and markInactive time foreground spans and log them as events.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLogger {
    private static final String LOG_TAG = "ssweblog";

    /**
     * Created by getInstance; the upload task also locks on this instance, so it shares one lock
     * with every synchronized method here.
     */
    private static WebLogger instance = null;

    @Deprecated
    public static synchronized String getUdid(Context context) {
        return UdidProvider.getUdid(context);
    }

    /**
     * Holds copies of the device fields filled in by initWithVariant; all of them stay empty
     * strings until then.
     */
    public class DeviceInfo {
        public String appVersion = "";
        public String language = "";
        public String timezone = "";
        public String os = "";
        public String osVersion = "";
        public String country = "";
        public String device = "";
        public String model = "";
    }

    /**
     * Reads versionName from the package manager; any failure yields "0.0".
     */
    public static synchronized String getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.0";
        }
    }

    // 화면 대각선 길이(인치)로 태블릿 여부를 판별 함
    public static boolean isLargeScreen(Context context) {
        // Both pixel counts are divided by xdpi to get inches, and the diagonal follows by
        // Pythagoras. For example, 1080x1920 pixels at 400 dpi gives 2.7 by 4.8 inches, a diagonal
        // of about 5.5, so the result is false.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float width = metrics.widthPixels / metrics.xdpi;
        float height = metrics.heightPixels / metrics.xdpi;
        float calculatedSize = (float) Math.sqrt(width * width + height * height);

        return (calculatedSize >= 6.9f); // tablets >= 7inch , mobiles <7inch
    }

    public static String currentTimestamp() {
        try {
            // Formats local time as zero-padded year-month-day hour:minute:second. Calendar months
            // start at zero, hence the +1, and Locale.US keeps the digits ASCII whatever the
            // device locale.
            Calendar c = Calendar.getInstance();
            return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when formatting threw; the event then carries an empty time.
        return "";
    }

    /**
     * The first call creates the instance with its executor and HTTP client; later calls return
     * that same object.
     */
    public static WebLogger getInstance() {
        if (instance == null) {
            instance = new WebLogger();
        }
        return instance;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }


    private Application application = null;

	private String cmsId = "";
	private String appId = "";
	private String logUrl = "http://weblog.example/q.php";

	/**
	 * Minimum number of stored rows before an upload starts; 0 stops uploads while rows keep
	 * accumulating in the table.
	 */
	private int batchSize = 1;

	private String udid = "";

	private String appVersion = "";
    private String language = "";
    private String timezoneOffset = "";
    private String os = "";
    private String osVersion = "";
    private String device = "";
    private String model = "";
    private String variant = "";
    private String country = "";

	private WebLogDbHelper dbHelper = null;
	private ThreadPoolExecutor executor = null;
	private OkHttpClient httpClient = null;

	// Variants
	private boolean variantLocked = false;
    DeviceInfo deviceInfo = new DeviceInfo();

	// 아직 DB에 Insert 하지 못한 쿼리 목록
	static private List<String> pendingQueries = new ArrayList<>();

    /**
     * Tags currently active. An activity span ends only when this map empties, and weak keys mean
     * a garbage-collected tag drops out without markInactive being called.
     */
    private final WeakHashMap<Object, Object> activeObjects = new WeakHashMap<>();
    private Object defaultKey = new Object();

    /**
     * lastActiveTime marks when the current span started; nextReportTime is the earliest time
     * another tts event may be logged; accumulatedActiveTime holds span lengths in milliseconds
     * gathered until then.
     */
    private long lastActiveTime = 0;
    private long nextReportTime = 0;
    private long accumulatedActiveTime = 0;

    public WebLogger() {
        // One named worker thread, so HTTP uploads run strictly one after another.
        executor = new SingleThreadExecutor("SSWebLog");
        httpClient = HttpClientProvider.getClient();
    }

	public synchronized void init(Application app, String cmsId, String appId) {
		initWithVariant(app, cmsId, appId, null);
	}

	public synchronized void initWithVariant(Application app, String cmsId, String appId, String variant) {
		application = app;
		this.cmsId = cmsId;
		this.appId = appId;
        appVersion = getAppVersion(app);

		// Gives AppContextHolder the application context; that call ignores it if a context was
		// already set.
		AppContextHolder.init(application);

        dbHelper = new WebLogDbHelper(application);

        udid = UdidProvider.getUdid(app);

        Locale l = Locale.getDefault();
        // Java still reports the legacy codes iw and in for Hebrew and Indonesian, so these are
        // rewritten to he and id.
        language = l.getLanguage().toLowerCase(Locale.US);
        // 안드로이드와 다른 언어 코드 표준
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }

        country = l.getCountry().toLowerCase(Locale.US);
        // The raw offset in milliseconds is converted to seconds, without daylight saving: UTC+9
        // gives 32400000 / 1000 = 32400.
        timezoneOffset = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        os = "android";
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        device = Build.DEVICE;
        model = Build.MODEL;

        // With no explicit variant, one is chosen from screen size: gals normally, galtab when
        // isLargeScreen is true. A different value left from an earlier init only triggers a
        // warning before it is replaced.
        if (variant == null || variant.equals("")) {
            String currentVariant = "gals";
            if (isLargeScreen(app)) {
                currentVariant = "galtab";
            }

            if (this.variant != null && !this.variant.equals("") &&
                    !this.variant.equals(currentVariant)) {
                Logger.warn(LOG_TAG, String.format("Previous Variant is %s and new Variant is %s. Check it!",
                        this.variant, currentVariant));
            }
            this.variant = currentVariant;
        } else {
            this.variant = variant;
        }

        // Mirrors the collected fields into deviceInfo for callers of getDeviceInfo.
        deviceInfo.appVersion = appVersion;
        deviceInfo.country = country;
        deviceInfo.language = language;
        deviceInfo.os = os;
        deviceInfo.osVersion = osVersion;
        deviceInfo.timezone = timezoneOffset;
        deviceInfo.device = device;
        deviceInfo.model = model;
	}

	// 서버로 전송하기 위해 DB에 쌓여 있어야 하는 최소 로그 개수 (0이면 전송하지 않음)
    public synchronized void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        // Applies the new threshold right away, so lowering it can start an upload of rows already
        // stored.
        sendLogsToServer();
    }

    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public synchronized String getVariant(String defaultVariant) {
        // While variantLocked is set, the caller's default is returned instead of the computed
        // variant.
        if (variantLocked) {
            return defaultVariant;
        }
        return variant;
    }

    public synchronized void setLogUrl(String url) {
        this.logUrl = url;
    }

    public void markActive(Object tag) {
        if (tag == null) {
            tag = defaultKey;
        }

        synchronized (activeObjects) {
            // Only the first tag after the set empties starts the timer; more tags, or the same
            // tag again, leave the start time alone.
            if(activeObjects.isEmpty())
                lastActiveTime = System.currentTimeMillis();
            activeObjects.put(tag, null);
        }
    }

	// 사용법
	// (Object)getInstance().logEvent (String event_id)
	// 기본 event_id / udid / time이 전송 된다.
	public void logEvent(String event_id) {
		// Each event holds only its id and local timestamp; the device fields are added once per
		// batch at upload time.
		try {
			JSONObject data = new JSONObject();
			data.put("event", event_id);
            data.put("time", currentTimestamp());
			enqueueLog(data.toString());
		} catch (JSONException e) {
			Logger.debug(LOG_TAG, String.format("invalid json : event_id(%s)", event_id));
		}
	}

	// 사용법
	// (Object)getInstance().logEventWithParam (String event_id, String param_key, param_value)
	// param_key/param_value 가 커스텀 파라미터로 전송 되며 기본 event_id / udid / time 이 전송 된다.
	public void logEventWithParam(String event_id, String param_key, Object param_value) {
		try {
			JSONObject data = new JSONObject();
			data.put("event", event_id);
            data.put("time", currentTimestamp());
			// A null key or a non-finite number makes put throw, and the event is then dropped
			// with only a debug message.
			data.put(param_key, param_value);
			enqueueLog(data.toString());
		} catch (JSONException e) {
			Logger.debug(LOG_TAG, String.format("invalid json : event_id(%s)", event_id));
		}
	}

	// 사용법
	// (Object)getInstance().logEventWithParams (String event_id, String param_key1, param_value1, param_key2, param_value2)
	// param_key1/param_value1, param_key2/param_value2 가 커스텀 파라미터로 전송 되며 기본 event_id / udid / time 이 전송 된다.
	public void logEventWithParams(String event_id, String param_key1, Object param_value1, String param_key2, Object param_value2) {
		try {
			JSONObject data = new JSONObject();
			data.put("event", event_id);
            data.put("time", currentTimestamp());
			data.put(param_key1, param_value1);
			// If the second key equals the first, its value overwrites the first one.
			data.put(param_key2, param_value2);
			enqueueLog(data.toString());
		} catch (JSONException e) {
			Logger.debug(LOG_TAG, String.format("invalid json : event_id(%s)", event_id));
		}
	}

	/**
	 * Runs each queued insert in order, opening and closing the database for each one. Inserts
	 * that throw are collected and put back after the list is cleared, so they are retried on the
	 * next flush in their original order. Before initWithVariant the helper is null, so every
	 * insert fails and stays queued.
	 */
	public synchronized void flushPendingQueries() {
		List<String> failed = new ArrayList<>();

		for (int i = 0; i < pendingQueries.size(); i++) {
			String query = pendingQueries.get(i);

			Logger.debug(LOG_TAG, String.format("insert :%s", query));
			try {
				SQLiteDatabase db = this.dbHelper.getWritableDatabase();
				db.execSQL(query);
				db.close();
			}catch(SQLiteException ex){
				failed.add(query);
				Logger.debug(LOG_TAG, String.format("addLog - SQLiteException : %s", ex.getMessage()));
			}catch(Exception ex){
				failed.add(query);
				Logger.debug(LOG_TAG, String.format("addLog - Exception : %s", ex.getMessage()));
			}
		}

		pendingQueries.clear();
		pendingQueries.addAll(failed);
	}

    public void markInactive(Object tag) {
        if (tag == null) {
            tag = defaultKey;
        }

        boolean empty = false;
        long now = System.currentTimeMillis();
        // Elapsed time since the current span started; it is used only if this call empties the
        // active set.
        long deltaTime = now - lastActiveTime;

        synchronized (activeObjects) {
            // An unknown tag, or one already removed, leaves empty false, so nothing is timed or
            // logged.
            if (activeObjects.containsKey(tag)) {
                activeObjects.remove(tag);
                if (activeObjects.isEmpty()) {
                    empty = true;
                }
            }

            if (empty) {
                lastActiveTime = now;
                // When the report time has passed, the current span plus any accumulated time is
                // logged once and the next report is pushed 15 minutes out. For example, a
                // 90-second span with 30 seconds accumulated logs tts with stime 120. Otherwise
                // the span is added to the accumulator for a later report.
                if (nextReportTime < now) {
                    // 15분 인터벌로 기록함
                    nextReportTime = now + 15 * 60 * 1000;
                    // 0초 이하 또는 24시간 이상이면 기록하지 않음
                    long secondTime = (deltaTime + accumulatedActiveTime) / 1000;
                    if (0 < secondTime && secondTime < 24 * 60 * 60) {
                        logEventWithParam("tts", "stime", secondTime);
                    }
                    accumulatedActiveTime = 0;
                } else {
                    accumulatedActiveTime += deltaTime;
                }
            }
        }
    }

	//로그 데이터를 DB 에 쌓는다.
	public synchronized void enqueueLog(String log_data) {
        // 작은따옴표를 이스케이프하여 SQL 문이 깨지지 않도록 함
        String escapedData = log_data == null ? null : log_data.replace("'", "''");
        // Doubling quotes turns {"a":"it's"} into 'it''s' inside the literal, so SQLite stores the
        // original text; a null argument is formatted as the text null.
        String query = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')", WebLogDbHelper.getTableName(), escapedData);

		// The insert is only queued in memory on a static list shared by every instance;
		// sendLogsToServer writes it to the table and may then upload.
		pendingQueries.add(query);
		sendLogsToServer();
	}

	//로그 데이터를 서버에 업로드 한다. (전송은 별도의 쓰레드에서 수행한다.)
	boolean isSending = false;

	public synchronized void sendLogsToServer() {

		// Before initWithVariant there is no database, so even pending inserts stay in memory.
		if (dbHelper == null) {
			return;
		}

		flushPendingQueries();

		final boolean networkAvailable = PatchManager.isNetworkConnected(application);

		// Uploads are skipped when the batch size is zero, when offline, or while a previous batch
		// is in flight; the inserts above are still written.
		if (batchSize == 0 || !networkAvailable || isSending) {
			return;
		}

		// isSending stops a second call from selecting and sending the same rows. The JSON,
		// too-few-rows and SQLite-error paths clear it; otherwise the background task clears it
		// after updating the rows.
		isSending = true;

		// Takes the oldest rows first, at most 50 per batch, whatever their _status; the isSending
		// flag keeps rows marked sending from being picked again.
		String query = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", WebLogDbHelper.getTableName());

		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.dbHelper.getReadableDatabase();
			c = db.rawQuery(query, null);
			// Because at most 50 rows come back, a batch size above 50 never starts an upload;
			// with the default of 1, any stored row does.
			if (c.getCount() >= batchSize) {
				c.moveToFirst();

                try {
                    JSONObject dataset = new JSONObject();

                    // Device and app fields go once per batch at the top level, and the stored
                    // events go in the log array.
                    dataset.putOpt("id", udid);
                    dataset.putOpt("cms_id", cmsId);
                    dataset.putOpt("app_id", appId);
                    dataset.putOpt("lang", language);
                    dataset.putOpt("timezone", timezoneOffset);
                    dataset.putOpt("os", os);
                    dataset.putOpt("device", device);
                    dataset.putOpt("model", model);
                    dataset.putOpt("os_ver", osVersion);
                    dataset.putOpt("app_ver", appVersion);
                    dataset.putOpt("country", country);
                    dataset.putOpt("variant", variant);

                    JSONArray logs = new JSONArray();
                    int firstRowId = 0;
                    int lastRowId = 0;

                    for (int i = 0; i < c.getCount(); i++) {

                        String logData = c.getString(1);


                        if (i == 0) {
                            // Get First rowid to delete logs
                            firstRowId = c.getInt(0);
                        }

                        if (i == c.getCount() - 1) {
                            // Get Last rowid to delete logs
                            lastRowId = c.getInt(0);
                        }

                        // Each stored row is parsed back into JSON. One malformed row throws
                        // JSONException, which abandons the whole batch before any row is marked.
                        JSONObject oLogData = new JSONObject(logData);
                        logs.put(oLogData);
                        c.moveToNext();
                    }

                    dataset.putOpt("log", logs);

                    // Mark sending logs
                    String query2 = String.format(Locale.US, "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d", WebLogDbHelper.getTableName(), firstRowId, lastRowId);

                    SQLiteDatabase writableDb = this.dbHelper.getWritableDatabase();
                    writableDb.execSQL(query2);
                    writableDb.close();
                    // Copied into final locals so the anonymous task can use them after this
                    // method returns.
                    final int startRow = firstRowId;
                    final int endRow = lastRowId;

                    new BackgroundTask.SendLogsTask() {
                        @Override
                        protected void doInBackground() {
                            // The whole batch is sent as one form field named data, posted to
                            // logUrl after ServerSetting.resolve.
                            FormBody formBody = new FormBody.Builder()
                                    .add("data", dataset.toString())
                                    .build();

                            Request request = new Request.Builder()
                                    .url(ServerSetting.resolve(logUrl))
                                    .post(formBody)
                                    .build();

                            boolean success = false;
                            // A non-2xx response or any thrown error counts as failure;
                            // try-with-resources closes the response.
                            try (Response response = httpClient.newCall(request).execute()) {
                                success = response.isSuccessful();
                            } catch (Throwable e) {
                                Logger.error(LOG_TAG, "", e);
                            }

                            // On failure the rows go back to queueing so a later call resends
                            // them; on success they are deleted.
                            String query3 = String.format(Locale.US, "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d", WebLogDbHelper.getTableName(), startRow, endRow);
                            if (success) {
                                query3 = String.format(Locale.US, "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d", WebLogDbHelper.getTableName(), startRow, endRow);
                            }
                            // Locking the getInstance object serialises this update and the flag
                            // reset with the synchronized methods when this logger is that
                            // instance.
                            synchronized (WebLogger.getInstance()) {
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                db.execSQL(query3);
                                db.close();

                                isSending = false;
                            }
                        }
                    }.executeOnExecutor(executor);
                } catch (JSONException e) {
                    isSending = false;
                }
            } else {
                isSending = false;
            }

			c.close();
			db.close();

		} catch( SQLiteException e){
			Logger.debug(LOG_TAG, String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
			isSending = false;
		}
	}

    // ubid 이벤트를 1회만 기록
    public synchronized void sendUbidIfNeeded()
    {
        SharedPreferences preferences = this.application.getSharedPreferences(
                LOG_TAG, Context.MODE_PRIVATE);
        // The flag starts false, so the first call logs ubid and stores true; later calls, even
        // after restarts, find it set and do nothing.
        boolean notSentBefore = preferences.getBoolean("sent_ubid", false);

        if (!notSentBefore) {
            logEvent("ubid");

            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("sent_ubid", true);
            edit.apply();
        }
    }
}
