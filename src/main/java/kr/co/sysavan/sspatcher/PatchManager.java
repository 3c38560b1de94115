/*
 * Runs an app-start check as a state machine whose steps are each posted to the main thread: fetch
 * a version JSON, reuse or fetch the list file it names, let a listener fill a DiffList, download
 * those files, then show update prompts or a fatal retry dialog. The parsed VersionInfo also
 * carries popup events, kept only when time zone, language and country match, and showPopupIn
 * shows the first displayable one as an alert or an image overlay. A SQLite table keyed by event
 * id records exposures for the times, period and until-OK rules. init must precede initPatcher,
 * restart starts the chain, and setActivity supplies the dialogs' activity.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.popup.DefaultImagePopupView;

public class PatchManager {
    /**
     * Also names the shared preferences file that getPreferences opens, where the first launch
     * time and the last list file name are kept.
     */
    static final String LOG_TAG = "sspatcher";

    /**
     * Created on the first getInstance call and kept for the life of the process; PopupEvent and
     * LinkedPopupEvent reach the database and the application through it.
     */
    private static PatchManager instance = null;
    private Application application;
    private Activity activity;
    private PatchDbSchema databaseHelper;
    /**
     * When true, StateEnd skips the fatal connection dialog and takes the completion path, which
     * still does nothing unless versionInfo is known.
     */
    private boolean skipFatalDialog;
    private boolean showPopupOnStart;
    /**
     * Set to true only when checkAppVersion shows the forced update dialog; restart and the
     * optional update path set it back to false.
     */
    private boolean popupShown;
    private String url;

    private String cmsId;
    private String appId;

    enum PatchState {
        StateNone,
        StateBegin,
        StateCheckAirplainMode,
        StateCheckNetwork,
        StateDownloadVersion,
        StateDownloadList,
        StateDiffList,
        StateCheckFileAndDownload,
        StateEnd
    }

    /**
     * The last state passed to setState, stored after its step is posted, so it can name a step
     * that has not run yet.
     */
    private PatchState state;

    private ProgressType progressType;
    private VersionInfo versionInfo;
    /**
     * Old and new list data handed to the diff listeners; both point to one ListConfig until a
     * differing previous list file or a fresh download replaces one of them.
     */
    private ListConfig previousListData;
    private ListConfig latestListData;
    private RelativeLayout popupLayout;

    /**
     * Created anew by each restart; it is null until the first restart, so the diff and download
     * steps need restart to have run.
     */
    DiffList diffList;
    private boolean showProgressDialog;
    private ProgressDialog progressDialog;
    /**
     * The installed version as a number, compared in thousandths with the server version; 0 when
     * the version name cannot be read or parsed.
     */
    private double appVersion;
    private boolean verifyChecksum;
    private long startedTimeMillis;
    private boolean applyFirstLaunchDelay;
    /**
     * Selects the patchListener branch of the diff step instead of the two list-diff listeners.
     */
    private boolean usePatchListener;
    private PatchListener patchListener;
    /**
     * Read by DownloadListTask to decide whether downloads get a private pool.
     */
    boolean useThreadPool;

    private PopupInterceptor popupInterceptor;
    private PopupClosedListener popupClosedListener;
    ProgressListener progressListener;
    private ListDiffListener listDiffListener;
    private CompleteListener completeListener;
    private ListDiffHandler diffListener;
    private UpdateRequestListener updateNeededListener;
    /**
     * Every state step is posted to this handler, which the constructor binds to the main looper,
     * so steps run on the UI thread whichever thread calls setState.
     */
    Handler mainHandler;

    private PatchManager() {
        application = null;
        activity = null;
        cmsId = null;
        appId = null;
        state = PatchState.StateNone;
        mainHandler = new Handler(Looper.getMainLooper());
        versionInfo = null;
        previousListData = null;
        latestListData = null;
        diffList = null;
        showProgressDialog = true;
        progressDialog = null;
        appVersion = 0;
        // Checksum verification of a reused local list file is on by default; setVerifyChecksum
        // turns it off.
        verifyChecksum = true;
        startedTimeMillis = System.currentTimeMillis();
        url = null;
        skipFatalDialog = false;
        showPopupOnStart = true;
        popupShown = false;
        progressType = ProgressType.ProgressBarType;
        useThreadPool = true;
        patchListener = null;
        usePatchListener = false;
        firstLaunchedTimeMillis = 0;
        applyFirstLaunchDelay = false;
        popupInterceptor = null;
        popupClosedListener = null;
        progressListener = null;
        listDiffListener = null;
        completeListener = null;
        diffListener = null;
        updateNeededListener = null;
        databaseHelper = null;
        popupLayout = null;
    }

    public static PatchManager getInstance() {
        if (instance == null) {
            instance = new PatchManager();
        }
        return instance;
    }

    /**
     * Stores the application, hands it to AppContextHolder, which PopupEvent uses for its intent
     * and paid-user checks, and creates the database helper for the popup history; getDatabase
     * calls into that helper without a null check, so init must come first.
     */
    public void init(Application application) {
        this.application = application;
        AppContextHolder.init(application);
        databaseHelper = new PatchDbSchema(application);
    }

    /**
     * Moves the task to the back and finishes the current activity, if any, then kills this
     * process.
     */
    public void exitApp(Context context) {
        if (activity != null) {
            activity.moveTaskToBack(true);
            activity.finish();
            activity = null;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public void checkUpdate(String cmsId, String appId) {
        initPatcher(cmsId, appId, null);
    }

    /**
     * Stores the ids, starts WebLogger with the given variant string, reads the installed version
     * name into appVersion and builds the version URL from cmsId and the logger's variant, which
     * falls back to the text unknown; it reads the package manager through application, so init
     * must run first.
     */
    public void initPatcher(String cmsId, String appId, String string) {
        Logger.info(LOG_TAG, String.format("CMSID:%s", cmsId));
        this.cmsId = cmsId;
        this.appId = appId;
        WebLogger.getInstance().initWithVariant(application, this.cmsId, this.appId, string);
        String version;
        try {
            PackageManager pm = application.getPackageManager();
            version = pm.getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(LOG_TAG, e.getMessage());
            // A missing package falls back to the text 0.0, which parses to 0.
            version = "0.0";
        }
        try {
            appVersion = Double.valueOf(version);
        } catch (NumberFormatException ex) {
            appVersion = 0;
        }
        // Only reached when plain parsing failed or gave 0. Commas turn into dots, and a name with
        // two or more dots keeps its first part and joins all later digits behind one dot, so
        // 10.2.15 becomes 10.215. A name whose first dot is at index 0, or that has a single dot,
        // stays at 0, and any parse failure here is swallowed.
        if (appVersion == 0) {
            try {
                version = version.replace(",", ".");
                int firstDot = version.indexOf(".");
                int lastDot = version.lastIndexOf(".");
                if (firstDot > 0 && lastDot > 0 && firstDot != lastDot) {
                    version = version.substring(0, firstDot) + "." + version.substring(firstDot).replace(".", "");
                    appVersion = Double.valueOf(version);
                }
            } catch (Exception e) {
            }
        }
        // Test mode picks a different host; both URLs end in cmsId, an underscore and the variant,
        // and restart refuses to run while url is null.
        if (!TestModeHolder.isTestMode(application)) {
            this.url = String.format("https://files.example/app/version/%s_%s", cmsId, WebLogger.getInstance().getVariant("unknown"));
        } else {
            this.url = String.format("https://service.example/version/%s_%s", cmsId, WebLogger.getInstance().getVariant("unknown"));
        }
    }

    public void setListDiffListener(ListDiffListener listener) {
        this.listDiffListener = listener;
    }

    public void setDiffListener(ListDiffHandler listener) {
        this.diffListener = listener;
    }

    public void setPatchListener(PatchListener listener) {
        patchListener = listener;
    }

    public void setPopupInterceptor(PopupInterceptor interceptor) {
        popupInterceptor = interceptor;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setPopupClosedListener(PopupClosedListener listener) {
        popupClosedListener = listener;
    }

    public void setUpdateNeededListener(UpdateRequestListener listener) {
        this.updateNeededListener = listener;
    }

    public void setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * Does nothing unless a progress dialog exists and it is a horizontal bar; each call sets the
     * updating text, replacing the check text shown since StateBegin.
     */
    void updateProgress(int progress, int max) {
        ProgressDialog dialog = progressDialog;
        if (dialog != null && progressType == ProgressType.ProgressBarType) {
            dialog.setMessage(application.getString(R.string.sspatcher_patcher_updating_now));
            progressDialog.setMax(max);
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Posts the step for the given state to the main handler and records the state. Each step ends
     * by calling setState with the next state, so the chain Begin, CheckAirplainMode,
     * CheckNetwork, DownloadVersion, DownloadList, DiffList, CheckFileAndDownload, End advances
     * one main-loop turn at a time, with early exits to End. StateNone reaches the default case
     * and only records the state.
     */
    public void setState(PatchState state) {
        Handler handler;
        Runnable runnable;
        switch (state) {
            case StateBegin:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        // Uses activity, so setActivity must have been called; the spinner keeps
                        // ProgressDialog's default style, while the bar starts at 0 of 1, which
                        // the diff step can move to 1 of 1.
                        if (showProgressDialog) {
                            if (progressType == ProgressType.SpinType) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
                            } else if (progressType == ProgressType.ProgressBarType) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setMax(1);
                                progressDialog.setProgress(0);
                                progressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
                            }

                            // A tap outside does not dismiss the dialog; it stays until StateEnd
                            // dismisses it.
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }
                        setState(PatchState.StateCheckAirplainMode);
                    }
                };
                break;
            // No airplane-mode check is done here; the step only advances to the network check.
            case StateCheckAirplainMode:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        setState(PatchState.StateCheckNetwork);
                    }
                };
                break;
            case StateCheckNetwork:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        // Without a connection the flow jumps to StateEnd, which then works from
                        // the cached version.json.
                        if (!isOnline()) {
                            setState(PatchState.StateEnd);
                        } else {
                            setState(PatchState.StateDownloadVersion);
                        }
                    }
                };
                break;
            case StateDownloadVersion:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        // The cached version.json is parsed first, so versionInfo is set while the
                        // download runs; a missing or empty cache instead tells
                        // updateNeededListener, the only place that listener is called.
                        VersionInfo cachedVersion = null;
                        String data = FileHelper2.readTextUtf8(FileHelper2.getInternalFile("version.json"));
                        if (!TextUtils.isEmpty(data))
                            cachedVersion = parseVersionInfo(data);
                        else {
                            if (updateNeededListener != null)
                                updateNeededListener.onUpdateRequest();
                        }

                        versionInfo = cachedVersion;

                        final HttpDownloadTask task = new HttpDownloadTask(ServerSetting.resolve(url));
                        Logger.info(LOG_TAG, String.format("StateDownLoadVersion:%s", url));

                        task.setListener(
                                new HttpDownloadTask.ResultListener() {
                                    public void onResult(int statuscode, Boolean result, Boolean killed) {
                                        PatchState newstate;
                                        // A failed or killed download clears versionInfo; StateEnd
                                        // then reloads it from the cached file.
                                        if (killed || !result) {
                                            versionInfo = null;
                                            newstate = PatchState.StateEnd;
                                        } else {
                                            if (result && statuscode == 200) {
                                                String data = task.getResponseText();
                                                VersionInfo tempVersionInfo = parseVersionInfo(data);
                                                // A response that does not parse ends the flow at
                                                // once and leaves the cached version.json untouched,
                                                // since the file is written only after parsing
                                                // succeeds.
                                                if (tempVersionInfo == null) {
                                                    setState(PatchState.StateEnd);
                                                    return;
                                                }
                                                versionInfo = tempVersionInfo;
                                                FileHelper2.writeTextUtf8(FileHelper2.getInternalFile("version.json"), data);
                                                // Versions are compared as whole thousandths: app
                                                // 2.5 gives 2500 and server 2.6 gives 2600, so 2500
                                                // >= 2600 fails and the flow skips the list and goes
                                                // to StateEnd, where checkAppVersion offers the
                                                // update. Only an app at or above the server version
                                                // goes on to the list step.
                                                if ((int) (1000.0 * appVersion) >= (int) (1000.0 * versionInfo.appVersion))
                                                    newstate = PatchState.StateDownloadList;
                                                else
                                                    newstate = PatchState.StateEnd;
                                            } else
                                                return;
                                        }
                                        setState(newstate);
                                    }
                                }
                        );
                        task.executeOnExecutor(NetworkThreadExecutor.getInstance());
                    }
                };
                break;
            case StateDownloadList:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        if (versionInfo != null) {
                            final String listLocalFileName = versionInfo.listLocalPath;
                            // The expected MD5 from the version data, trimmed and lowercased; the
                            // comparison below also ignores case.
                            final String targetChecksum = versionInfo.listChecksum.trim().toLowerCase(Locale.US);

                            boolean fileReady = false;
                            boolean dataReady = false;

                            File listFile = FileHelper2.getInternalFile(listLocalFileName);
                            if (listFile.exists()) {
                                // With verifyChecksum off, the file's existence alone counts as
                                // ready; with it on, the local MD5 must equal the expected one.
                                if (!verifyChecksum) {
                                    fileReady = true;
                                } else {
                                    String localMd5 = FileHelper2.computeMd5(listFile);
                                    if (targetChecksum.equalsIgnoreCase(localMd5)) {
                                        fileReady = true;
                                    }
                                }
                            }

                            final ListConfig listConfig = new ListConfig();
                            if (fileReady) {
                                // Passing null makes readVersionText read the list file named by
                                // versionInfo.listLocalPath and strip a leading BOM; the file
                                // counts as usable only when its JSON parses.
                                String content = readVersionText(null);
                                if (!TextUtils.isEmpty(content)) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(content);
                                        listConfig.data = jsonObject.optString("data", "");
                                        dataReady = true;
                                    } catch (JSONException ex) {
                                        Logger.info(LOG_TAG, ex.toString());
                                    }
                                }
                            }

                            // Both start as the same config, empty when the local file was not
                            // usable, so a listener sees equal old and new data unless a previous
                            // file or a download replaces one side.
                            previousListData = listConfig;
                            latestListData = listConfig;

                            if (fileReady && dataReady) {
                                // Preferences hold the list file name saved on the last run; when
                                // the server now names another file, that older file's data
                                // becomes previousListData. For example, a saved name list_3.json
                                // with a current name list_4.json reads list_3.json as the old
                                // list.
                                String prevListFile = getLatestListFile();
                                if (prevListFile.length() > 0 && !prevListFile.equalsIgnoreCase(versionInfo.listLocalPath)) {
                                    ListConfig prevListConfig = new ListConfig();
                                    String content = transformText(prevListFile);
                                    if (!TextUtils.isEmpty(content)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(content);
                                            prevListConfig.data = jsonObject.optString("data", "");
                                            previousListData = prevListConfig;
                                        } catch (JSONException ex) {
                                            Logger.info(LOG_TAG, ex.toString());
                                        }
                                    }
                                }
                                // Records the current name so the next run can tell whether the
                                // list file changed.
                                saveLatestListFile(versionInfo.listLocalPath);
                            } else if (!TextUtils.isEmpty(versionInfo.listUrl)) {
                                final HttpDownloadTask task = new HttpDownloadTask(versionInfo.listUrl);
                                task.setMaxRetries(3);
                                task.setListener(
                                        new HttpDownloadTask.ResultListener() {
                                            public void onResult(int statuscode, Boolean result, Boolean killed) {
                                                PatchState newstate;
                                                if (killed || !result) {
                                                    newstate = PatchState.StateEnd;
                                                } else {
                                                    if (result && statuscode == 200) {
                                                        boolean downloadSuccess = false;
                                                        ListConfig newListConfig = new ListConfig();
                                                        // The response bytes are decoded and stripped of a
                                                        // leading BOM the same way as a local file.
                                                        String data = readVersionText(task.getResponseBytes());
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(data);
                                                            newListConfig.data = jsonObject.optString("data", "");
                                                            downloadSuccess = true;
                                                        } catch (JSONException ex) {
                                                            Logger.info(LOG_TAG, ex.toString());
                                                        }
                                                        if (!downloadSuccess) {
                                                            Log.d(LOG_TAG, "Update files are not found.");
                                                            setState(PatchState.StateEnd);
                                                            return;
                                                        }
                                                        // A list with empty data ends the flow and writes
                                                        // nothing; otherwise the name is saved, the file is
                                                        // written and the new data replaces latestListData,
                                                        // while previousListData keeps the config set above.
                                                        if (!newListConfig.data.isEmpty()) {
                                                            saveLatestListFile(versionInfo.listLocalPath);
                                                            latestListData = newListConfig;
                                                            FileHelper2.writeTextUtf8(FileHelper2.getInternalFile(versionInfo.listLocalPath), data);
                                                            newstate = PatchState.StateDiffList;
                                                        } else {
                                                            newstate = PatchState.StateEnd;
                                                        }
                                                    } else
                                                        return;
                                                }
                                                setState(newstate);
                                            }
                                        }
                                );
                                task.executeOnExecutor(NetworkThreadExecutor.getInstance());
                                // Returns so that only the download callback posts the next state;
                                // falling through would start the diff step before the list
                                // arrived.
                                return;
                            }
                            setState(PatchState.StateDiffList);
                        }
                    }
                };
                break;
            case StateDiffList:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        // Resets the shared DiffList for this run, which requires that restart
                        // created it.
                        diffList.updatedCount = 0;
                        diffList.diffFiles.clear();
                        diffList.deleteFiles.clear();
                        // Exactly one of three hooks runs: patchListener when usePatchListener is
                        // set, else listDiffListener, else diffListener. Neither of the first two
                        // branches posts a further state; only the third queues popup images and
                        // moves on to the download step. The values the hooks return are ignored.
                        if (usePatchListener) {
                            if (patchListener != null) {
                                // Setting progress to 1 fills the bar, whose max is still 1 from
                                // StateBegin, to mark the check as done.
                                if (progressDialog != null && progressType == ProgressType.ProgressBarType) {
                                    progressDialog.setProgress(1);
                                }
                                patchListener.onPatch(latestListData.data, previousListData.data);
                            }
                        } else if (listDiffListener != null) {
                            if (progressDialog != null && progressType == ProgressType.ProgressBarType) {
                                progressDialog.setProgress(1);
                            }
                            listDiffListener.onListDiff(latestListData.data, previousListData.data, diffList);
                        } else {
                            // diffListener receives the new data, the old data and the DiffList it
                            // should fill with files to download or delete.
                            if (diffListener != null && latestListData != null && previousListData != null) {
                                Logger.info(LOG_TAG, "mLatestListConfig != null && mPrevListConfig != null");
                                if (progressDialog != null && progressType == ProgressType.ProgressBarType) {
                                    progressDialog.setProgress(1);
                                }
                                diffListener.onListDiffResult(latestListData.data, previousListData.data, diffList);
                            }

                            if (versionInfo != null && versionInfo.events != null) {
                                for (PopupEvent p : versionInfo.events) {
                                    PopupDialog d = p.dialog;
                                    // Only image dialogs with a URL, local path and checksum are
                                    // queued, with replaceExisting true so an outdated copy is
                                    // deleted before the download.
                                    if (d.type == DialogType.Image && d.imageUrl != null && d.imageLocalPath != null && d.imageChecksum != null) {
                                        diffList.addDownloadFile(d.imageUrl, d.imageChecksum, d.imageLocalPath, true);
                                    }
                                }
                            }
                            PatchManager patchManager = PatchManager.this;
                            patchManager.setState(PatchState.StateCheckFileAndDownload);
                        }
                    }
                };
                break;
            case StateCheckFileAndDownload:
                handler = mainHandler;
                // The task's checksum loop runs on the main thread because it is posted to
                // mainHandler; only the downloads themselves run on an executor.
                runnable = new DownloadListTask(this);
                break;
            case StateEnd:
                handler = mainHandler;
                runnable = new Runnable() {
                    public void run() {
                        // When the download step cleared or never set versionInfo, the cached
                        // version.json is the fallback.
                        if (versionInfo == null) {
                            String data = FileHelper2.readTextUtf8(FileHelper2.getInternalFile("version.json"));
                            if (!TextUtils.isEmpty(data)) {
                                versionInfo = parseVersionInfo(data);
                            }
                        }
                        // latestListData is rebuilt from the cached list file only while it is
                        // null; an empty or unparsable file leaves its data empty.
                        if (versionInfo != null && latestListData == null) {
                            latestListData = new ListConfig();
                            String data = FileHelper2.readTextUtf8(FileHelper2.getInternalFile(versionInfo.listLocalPath));
                            if (!TextUtils.isEmpty(data)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    latestListData.data = jsonObject.optString("data", "");
                                } catch (JSONException ex) {
                                    Logger.info(LOG_TAG, ex.toString());
                                }
                            }
                        }
                        // Any exception from dismiss is logged, and the reference is dropped
                        // either way so a later run creates a fresh dialog.
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                Logger.error(LOG_TAG, "", e);
                            }
                            progressDialog = null;
                        }
                        // The success path runs when skipFatalDialog is set, or when version data
                        // exists and either no list URL is used or list data was loaded; otherwise
                        // the fatal dialog asks to retry or exit.
                        if (skipFatalDialog || (versionInfo != null && (TextUtils.isEmpty(versionInfo.listUrl) || (latestListData != null)))) {
                            if (versionInfo != null) {
                                boolean paidUser = AppProperties.isPaidUser(application);
                                // Logs the start event with a y or n paid flag, sends the id if
                                // needed and sets the batch size to 1.
                                WebLogger.getInstance().logEventWithParam("start_app", "pu", paidUser ? "y" : "n");
                                WebLogger.getInstance().sendUbidIfNeeded();
                                WebLogger.getInstance().setBatchSize(1);

                                boolean ok = true;
                                // With showPopupOnStart off, no update prompt is shown and the
                                // completion listener always fires.
                                if (showPopupOnStart) {
                                    ok = checkAppVersion(activity);
                                }

                                // A forced update makes checkAppVersion return false, so
                                // onComplete is withheld.
                                if (completeListener != null && ok) {
                                    completeListener.onComplete();
                                }
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server);
                            builder.setTitle(R.string.sspatcher_fatal_dlg_title);
                            // Retry runs restart, which rebuilds the DiffList and starts again at
                            // StateBegin; exit and cancel both end the process through exitApp.
                            builder.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    restart();
                                }
                            }
                            );
                            builder.setNegativeButton(R.string.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    exitApp(activity);
                                }
                            }
                            );
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    exitApp(activity);
                                }
                            }
                            );
                            WebLogger.getInstance().logEventWithParam("patcher_error", "msg", "first_connection_failed");
                            builder.show();
                        }
                    }
                };
                break;
            default:
                this.state = state;
                return;
        }
        // The state is recorded after posting, so this.state reads the new value before its step
        // has run.
        handler.post(runnable);
        this.state = state;
    }

    public void setShowProgressDialog(Boolean showProgressDialog) {
        this.showProgressDialog = showProgressDialog;
    }

    public void setVerifyChecksum(Boolean verifyChecksum) {
        this.verifyChecksum = verifyChecksum;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSkipFatalDialog(boolean skipFatalDialog) {
        this.skipFatalDialog = skipFatalDialog;
    }

    public void setShowPopupOnStart(boolean showPopupOnStart) {
        this.showPopupOnStart = showPopupOnStart;
    }

    public void setProgressType(ProgressType type) {
        this.progressType = type;
    }

    public void setUseThreadPool(boolean useThreadPool) {
        this.useThreadPool = useThreadPool;
    }

    /**
     * Airplane is never returned by queryNetworkType; the other three values are.
     */
    public static enum NetworkType {
        None,
        Airplane,
        Wifi,
        ThreeG
    }

    public static enum ProgressType {
        ProgressBarType,
        SpinType
    }

    public static enum DialogType {
        Alert,
        Image
    }

    /**
     * Times limits how often an event shows, Period sets the hours to wait after a showing and
     * UntilOk repeats the event until its OK button is pressed, as recordExposure and
     * isDisplayable apply them.
     */
    enum ExposeType {
        Times,
        Period,
        UntilOk
    }

    /**
     * Alert dialogs use the title, message and button texts; image dialogs use the image fields
     * and the click rectangles built from x, y, width and height.
     */
    public class PopupDialog {
        public DialogType type;

        public String title;
        public String message;
        public String okButtonText;
        public String closeButtonText;

        public String imageLocalPath;
        public String imageUrl;
        public String imageChecksum;
        public Rect okRect;
        public Rect closeRect;
    }

    /**
     * One popup from the version JSON with its display rules; its exposure history lives in the
     * database row keyed by eventId.
     */
    public static class PopupEvent {
        public String eventId;
        public String startDate;
        public String endDate;
        public String url;
        public ExposeType exposeType;
        public int exposeValue;
        // null: none
        public String checkScheme;
        public String installedCondition;
        public boolean runInstalledApp;
        public String paidCondition;
        public PopupDialog dialog;
        public Boolean urlInApp;

        PopupEvent() {
        }

        /**
         * Copies every field, but dialog is the same PopupDialog object as in the source event.
         */
        PopupEvent(PopupEvent other) {
            eventId = other.eventId;
            startDate = other.startDate;
            endDate = other.endDate;
            url = other.url;
            exposeType = other.exposeType;
            exposeValue = other.exposeValue;
            urlInApp = other.urlInApp;

            dialog = other.dialog;
            checkScheme = other.checkScheme;
            installedCondition = other.installedCondition;
            paidCondition = other.paidCondition;
            runInstalledApp = other.runInstalledApp;
        }

        /**
         * Resolves a view intent for the URL limited to this app's package, so it is true only
         * when this app itself has an activity for it; any exception gives false.
         */
        private static boolean isSchemeInstalled(String urlScheme) {
            try {
                Context context = AppContextHolder.getInstance();
                String thisAppPackageName = context.getPackageName();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
                intent.setPackage(thisAppPackageName);

                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo info : list) {
                    if (thisAppPackageName.equals(info.activityInfo.packageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "", e);
            }
            return false;
        }

        /**
         * Writes the given state and the current time in milliseconds, both as text, into the row
         * for eventId: an existing row is updated, otherwise a row is inserted. It opens a
         * writable database and closes it before returning.
         */
        private void saveEventState(String state) {
            long nowTimeMillis = System.currentTimeMillis();
            String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", PatchDbSchema.getTableName());
            SQLiteDatabase db = PatchManager.getInstance().getDatabase(false);

            Cursor c = db.rawQuery(query, new String[]{eventId});
            boolean eventDataExists = c.getCount() != 0;
            c.close();

            String q;
            Object[] args;
            if (eventDataExists) {
                q = String.format(
                        "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?",
                        PatchDbSchema.getTableName()
                );
                args = new Object[]{state, String.valueOf(nowTimeMillis), eventId};
            } else {
                q = String.format(
                        "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
                        PatchDbSchema.getTableName()
                );
                args = new Object[]{eventId, state, String.valueOf(nowTimeMillis)};
            }
            db.execSQL(q, args);
            db.close();
        }

        /**
         * For UntilOk events the stored state becomes 1, which isDisplayable treats as done, so
         * the event no longer shows outside preview mode. The logged type is scheme when
         * isDisplayable replaced url with checkScheme, and url otherwise.
         */
        public void onOkClicked() {
            if (exposeType == ExposeType.UntilOk) {
                saveEventState("1");
            }

            WebLogger.getInstance().logEventWithParams("patcher_event", "event_id", eventId, "button", "ok");
            if (url.equalsIgnoreCase(checkScheme)) {
                WebLogger.getInstance().logEventWithParams("patcher_event_ok", "event_id", eventId, "type", "scheme");
            } else {
                WebLogger.getInstance().logEventWithParams("patcher_event_ok", "event_id", eventId, "type", "url");
            }
        }

        /**
         * Stores the next exposure state for the event's type; ok false returns at once, which
         * LinkedPopupEvent uses to leave no history.
         */
        void recordExposure(boolean ok) {
            // An unknown expose type has no state to keep.
            if (!ok || exposeType == null)
                return;

            String state = null;

            switch (exposeType) {
                case Times:
                    String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", PatchDbSchema.getTableName());
                    SQLiteDatabase db = PatchManager.getInstance().getDatabase(true);
                    Cursor c = db.rawQuery(query, new String[]{eventId});
                    if (c.getCount() == 0) {
                        state = null;
                    } else {
                        c.moveToFirst();
                        state = c.getString(1);
                    }
                    c.close();
                    db.close();

                    // The first showing stores exposeValue minus one and each later one subtracts
                    // one more: with exposeValue 3 the stored values go 2, 1, 0, so the event
                    // shows three times before isDisplayable stops it at 0.
                    if (state == null) {
                        state = String.valueOf(exposeValue - 1);
                    } else {
                        long count = Long.parseLong(state);
                        count = count - 1;
                        state = String.valueOf(count);
                    }
                    break;
                case Period:
                    // Stores the local time exposeValue hours ahead as a 14-digit year-to-second
                    // number in the layout isDisplayable uses, so the event shows again once the
                    // clock passes it.
                    Calendar cal = Calendar.getInstance();
                    // add carries into the day, so 23:00 plus 2 hours is 01:00 on the next date.
                    cal.add(Calendar.HOUR_OF_DAY, exposeValue);
                    state = String.format(
                            Locale.US,
                            "%04d%02d%02d%02d%02d%02d",
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)
                    );
                    break;
                case UntilOk:
                    // 0 marks the event as shown but not yet accepted; onOkClicked later writes 1.
                    state = "0";
                    break;
            }

            saveEventState(state);
        }

        /**
         * Checks, in order: the installed-app condition, the paid condition, the start and end
         * dates, then, outside preview mode, the first-launch delay, the stored history with its
         * one-hour gap and the rule of the event's expose type. Any failing check returns false at
         * once.
         */
        public boolean isDisplayable(long nowTimeMillis, boolean previewMode) {
            Context context = AppContextHolder.getInstance();
            // check url scheme
            if (!TextUtils.isEmpty(checkScheme) && context != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkScheme));
                    List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
                    boolean installed = !apps.isEmpty();
                    Logger.info(LOG_TAG, "CheckUrlScheme : " + checkScheme + " -> installed : " + installed);

                    // both skips this check; installed requires the scheme to resolve, and any
                    // other value, including the default not, requires that it does not.
                    if (!"both".equalsIgnoreCase(this.installedCondition)) {
                        boolean requiredInstallation = "installed".equalsIgnoreCase(this.installedCondition);
                        if (requiredInstallation != installed) {
                            return false;
                        }
                    }

                    // Side effect: with runInstalledApp set, the OK button opens the installed app
                    // through the scheme instead of the configured URL.
                    if (installed && this.runInstalledApp) {
                        this.url = checkScheme;
                    }
                } catch (Exception ex) {
                    Logger.error(LOG_TAG, "CheckUrlScheme Exception", ex);
                }
            }

            // An empty or both condition passes; paid needs a paid user and any other value needs
            // a user who is not paid.
            if (!TextUtils.isEmpty(this.paidCondition) && !"both".equalsIgnoreCase(this.paidCondition)) {
                boolean requiredPaid = "paid".equalsIgnoreCase(this.paidCondition);
                if (requiredPaid != AppProperties.isPaidUser(context)) {
                    return false;
                }
            }

            Calendar cal = Calendar.getInstance();

            // Current local time as a 14-digit number in year, month, day, hour, minute, second
            // order, with Calendar's zero-based month shifted by one, so numeric order matches
            // time order; startDate and endDate must be digit strings in the same layout or
            // Long.parseLong throws.
            String ymdhms = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)
            );
            long nowTime = Long.parseLong(ymdhms);

            if (nowTime < Long.parseLong(startDate) || Long.parseLong(endDate) < nowTime) {
                return false;
            }

            // Preview mode ends here, so the first-launch delay and the exposure history are
            // ignored.
            if (previewMode) {
                return true;
            }

            // For six hours after the first launch, events whose URL this app does not handle
            // itself are held back; an empty URL passes.
            if (PatchManager.getInstance().isApplyFirstLaunchDelay()) {
                long deltaFromFirstLaunch = System.currentTimeMillis() - PatchManager.getInstance().getFirstLaunchedTimeMillis();
                if (!TextUtils.isEmpty(url) && !isSchemeInstalled(url) && deltaFromFirstLaunch < 1000L * 60 * 60 * 6) { // 6 hours
                    return false;
                }
            }

            String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", PatchDbSchema.getTableName());
            SQLiteDatabase db = PatchManager.getInstance().getDatabase(true);

            String eventDataText = null;
            String eventTimeText = null;

            Cursor c = db.rawQuery(query, new String[]{eventId});
            if (c.getCount() == 0) {
                eventDataText = null;
            } else {
                c.moveToFirst();
                eventDataText = c.getString(1);
                eventTimeText = c.getString(2);
            }
            c.close();
            db.close();

            long eventData = 0;
            long eventTime = 0;

            // No row makes the first parse fail on null and leaves both values 0; a row with
            // unparsable data also leaves data and time at 0.
            try {
                eventData = Long.parseLong(eventDataText);
                eventTime = Long.parseLong(eventTimeText);
            } catch (NumberFormatException ex) {
                eventData = 0;
            }

            // No history row means the event was never shown, so it shows.
            if (eventDataText == null && eventTimeText == null)
                return true;

            // Any stored write blocks the event for one hour: written at time T, it is hidden at T
            // plus 30 minutes and reaches the type rules at T plus 61 minutes.
            if (eventTime + 1000L * 60 * 60 >= nowTimeMillis) {
                return false;
            }

            // Times shows while the remaining count is above 0, Period once the current time
            // passes the stored time, and UntilOk while the state is still 0.
            switch (exposeType) {
                case Times:
                    if (eventData > 0)
                        return true;
                    break;
                case Period:
                    if (nowTime > eventData)
                        return true;
                    break;
                case UntilOk:
                    if (eventData == 0)
                        return true;
                    break;
            }
            return false;
        }

        public void onCloseClicked() {
            WebLogger.getInstance().logEventWithParams("patcher_event", "event_id", eventId, "button", "close");
        }

        /**
         * Called once an event is on screen; LinkedPopupEvent overrides it to record nothing.
         */
        public void markShown() {
            recordExposure(true);
        }

        /**
         * Keys of one event object in the version JSON; parseVersionInfo reads them through
         * JsonConfig, so a language-suffixed key wins over the plain one.
         */
        public static final String EVENT_ID_KEY = "event_id";

        public static final String START_DATE_KEY = "start_date";

        public static final String END_DATE_KEY = "end_date";

        public static final String TYPE_KEY = "type";

        public static final String URL_KEY = "url";

        public static final String URL_IN_APP_KEY = "url_in_app";

        public static final String LANGUAGE_KEY = "language";

        public static final String TIMEZONE_KEY = "timezone";

        public static final String CONDITION_KEY = "condition";

        public static final String ALLOWED_COUNTRY_KEY = "allowed_country";

        public static final String RESTRICTED_COUNTRY_KEY = "restricted_country";

        public static final String CHECK_SCHEME_KEY = "check_scheme";

        public static final String INSTALLED_KEY = "installed";

        public static final String RUN_INSTALLED_APP_KEY = "run_installed_app";

        public static final String PAID_KEY = "paid";

        /**
         * expose holds a type string, matched case-insensitively against the three values below,
         * and an integer value.
         */
        public static final String EXPOSE_KEY = "expose";
        public static final String EXPOSE_TYPE_KEY = "type";
        public static final String TIMES = "times";
        public static final String PERIOD = "period";
        public static final String UNTIL_OK = "until_ok";

        public static final String VALUE_KEY = "value";

        /**
         * dialog holds type alert or image; an image dialog nests url, checksum and localpath
         * under the image key.
         */
        public static final String DIALOG_KEY = "dialog";
        public static final String ALERT = "alert";
        public static final String IMAGE = "image";
        public static final String OK_RECT_KEY = "ok_rect";
        public static final String CLOSE_RECT_KEY = "close_rect";
        public static final String OK_BTN_KEY = "ok_btn";
        public static final String CLOSE_BTN_KEY = "close_btn";
        public static final String TITLE_KEY = "title";
        public static final String MESSAGE_KEY = "message";
        public static final String OK_BUTTON_KEY = "ok_btn";
        public static final String CLOSE_BUTTON_KEY = "close_btn";
    }

    /**
     * data holds the string under the list JSON's data key; it stays empty when the key is
     * missing.
     */
    public class ListConfig {
        public static final String DATA_KEY = "data";

        public String data = "";
    }

    /**
     * Parsed version JSON; the defaults stand for missing optional keys, so a missing version
     * gives -1.0, or -1000 in thousandths, which any installed version at or above 0 passes.
     */
    public class VersionInfo {
        public static final String VERSION_KEY = "version";
        public static final String APP_INFO_KEY = "app_info";
        public static final String NOTICE_KEY = "notice";
        public static final String EVENT_KEY = "event";
        public static final String LISTDATA_KEY = "listdata";
        public static final String URL_KEY = "url";
        public static final String CHECKSUM_KEY = "checksum";
        public static final String LOCALPATH_KEY = "localpath";
        public static final String FORCE_UPDATE_KEY = "force_update";

        /**
         * Location, expected MD5 and internal path of the list file; an empty listUrl means no
         * list download is tried.
         */
        public String listUrl = "";
        public String listChecksum = "";
        public String listLocalPath = "";

        public double appVersion = -1.0;
        public Boolean forceUpdate = false;
        public String notice = "";
        public ArrayList<PopupEvent> events;
    }

    // Looks up "key.<language>" first and falls back to the plain key.
    class JsonConfig {
        private JSONObject json;
        private String localeSuffix;

        public JsonConfig(JSONObject json, String localeSuffix) {
            this.json = json;
            this.localeSuffix = localeSuffix;
        }

        /**
         * Returns null when neither the suffixed nor the plain key exists; with suffix fr, key
         * dialog is looked up as dialog.fr first.
         */
        public JsonConfig optConfig(String key) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return new JsonConfig(json.optJSONObject(localizedKey), localeSuffix);
            }
            if (json.has(key)) {
                return new JsonConfig(json.optJSONObject(key), localeSuffix);
            }
            return null;
        }

        /**
         * Unlike optConfig, it throws JSONException when the chosen key holds no object, which
         * parseVersionInfo relies on to reject input missing a required section.
         */
        public JsonConfig getConfig(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return new JsonConfig(json.getJSONObject(localizedKey), localeSuffix);
            }
            return new JsonConfig(json.getJSONObject(key), localeSuffix);
        }

        public JSONArray optJSONArray(String key) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.optJSONArray(localizedKey);
            }
            return json.optJSONArray(key);
        }

        /**
         * Like the other accessors, once the suffixed key exists it is used even when its value
         * has the wrong type, and the get forms then throw JSONException instead of falling back
         * to the plain key.
         */
        public JSONArray getJSONArray(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.getJSONArray(localizedKey);
            }
            return json.getJSONArray(key);
        }

        public double getDouble(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.getDouble(localizedKey);
            }
            return json.getDouble(key);
        }

        public double optDouble(String key, double def) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.optDouble(localizedKey, def);
            }
            return json.optDouble(key, def);
        }

        public int getInt(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.getInt(localizedKey);
            }
            return json.getInt(key);
        }

        public int optInt(String key, int def) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.optInt(localizedKey, def);
            }
            return json.optInt(key, def);
        }

        public long getLong(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.getLong(localizedKey);
            }
            return json.getLong(key);
        }

        public long optLong(String key, long def) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.optLong(localizedKey, def);
            }
            return json.optLong(key, def);
        }

        public boolean optBoolean(String key, boolean def) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.optBoolean(localizedKey, def);
            }
            return json.optBoolean(key, def);
        }

        public boolean getBoolean(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.getBoolean(localizedKey);
            }
            return json.getBoolean(key);
        }

        public String getString(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.getString(localizedKey);
            }
            return json.getString(key);
        }

        public Object get(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.get(localizedKey);
            }
            return json.get(key);
        }

        public Object opt(String key) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.opt(localizedKey);
            }
            return json.opt(key);
        }

        public String optString(String key, String def) {
            String localizedKey = String.format("%s.%s", key, localeSuffix);
            if (json.has(localizedKey)) {
                return json.optString(localizedKey, def);
            }
            return json.optString(key, def);
        }
    }

    /**
     * Passed to the interceptor; setting handled to true makes showPopupIn return result, true by
     * default, without showing any event.
     */
    public static class PopupContext {
        public Activity activity;
        public ViewGroup container;
        public boolean handled = false;
        public boolean result = true;
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface PopupClosedListener {
        void onPopupClosed(boolean clickedOk);
    }

    public interface PopupInterceptor {
        void intercept(PopupContext context);
    }

    public interface ProgressListener {
        void onProgress(int value, int maxValue);
    }

    /**
     * Fills diffFileInfo through addDownloadFile and addDeleteFile; the boolean it returns is
     * ignored.
     */
    public interface ListDiffListener {
        boolean onListDiff(String newlistdata, String oldlistdata, DiffList diffFileInfo);
    }

    /**
     * Receives new data, then old data; after it runs the diff step posts no further state.
     */
    public interface PatchListener {
        boolean onPatch(String newversion, String oldversion);
    }

    public interface ListDiffHandler {
        Boolean onListDiffResult(String newlistdata, String oldlistdata, DiffList diffFileInfo);
    }

    public interface UpdateRequestListener {
        void onUpdateRequest();
    }

    /**
     * Wi-Fi maps to Wifi and a mobile network with a known subtype to ThreeG whatever its
     * generation; no manager, no active network or any other type gives None.
     */
    public static NetworkType queryNetworkType(Context context) {
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMan == null) {
            return NetworkType.None;
        }
        NetworkInfo info = connMan.getActiveNetworkInfo();
        if (info == null) {
            return NetworkType.None;
        }

        int type = info.getType();
        int subtype = info.getSubtype();

        if (type == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.Wifi;
        }

        if (type == ConnectivityManager.TYPE_MOBILE && subtype != 0) {
            return NetworkType.ThreeG;
        }

        return NetworkType.None;
    }

    /**
     * False when there is no connectivity manager or active network, else whether that network is
     * connected; isOnline applies it to the application.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMan == null) {
            return false;
        }
        NetworkInfo info = connMan.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    public boolean isOnline() {
        return isNetworkConnected(application);
    }

    public boolean isApplyFirstLaunchDelay() {
        return applyFirstLaunchDelay;
    }

    public NetworkType getNetworkType() {
        return queryNetworkType(application);
    }

    /**
     * Builds a VersionInfo from the JSON text with the device language as JsonConfig suffix; any
     * JSONException, even one from a single malformed event, makes the whole result null.
     */
    private VersionInfo parseVersionInfo(String data) {
        VersionInfo result = new VersionInfo();

        Locale locale = Locale.getDefault();
        String localeLang = locale.getLanguage().toLowerCase(Locale.US);
        String localeCountry = locale.getCountry().toUpperCase(Locale.US);

        // Java reports Hebrew and Indonesian with the old codes iw and in; they are mapped to he
        // and id so keys and language lists can use those codes.
        if ("iw".equals(localeLang)) {
            localeLang = "he";
        } else if ("in".equals(localeLang)) {
            localeLang = "id";
        }

        // Raw offset in seconds, without daylight saving: UTC+9 gives 32400000 ms and thus 32400,
        // which must appear in an event's timezone list.
        int timeOffset = TimeZone.getDefault().getRawOffset();
        timeOffset = (timeOffset) / 1000;

        try {
            JSONObject rootJson = new JSONObject(data);
            JsonConfig json = new JsonConfig(rootJson, localeLang);
            // listdata and app_info are required sections: getConfig throws without them, and the
            // whole result becomes null.
            JsonConfig listJson = json.getConfig(VersionInfo.LISTDATA_KEY);
            if (listJson != null) {
                result.listUrl = listJson.optString(VersionInfo.URL_KEY, "");
                result.listChecksum = listJson.optString(VersionInfo.CHECKSUM_KEY, "");
                result.listLocalPath = listJson.optString(VersionInfo.LOCALPATH_KEY, "");
                // A list path with a .. segment rejects the whole version data.
                if (!staysInBaseFolder(result.listLocalPath)) {
                    throw new JSONException("invalid localpath: " + result.listLocalPath);
                }
            }

            JsonConfig appInfo = json.getConfig(VersionInfo.APP_INFO_KEY);

            result.notice = appInfo.optString(VersionInfo.NOTICE_KEY, "");
            result.appVersion = appInfo.optDouble(VersionInfo.VERSION_KEY, -1.0);
            // Only the integer 1 means a forced update; 0 or a missing key means optional.
            result.forceUpdate = appInfo.optInt(VersionInfo.FORCE_UPDATE_KEY, 0) == 1;

            JSONArray events = json.optJSONArray(VersionInfo.EVENT_KEY);

            // Stays null without an event array, in which case showPopupIn returns false.
            result.events = null;

            if (events != null) {
                ArrayList<PopupEvent> result_events = new ArrayList<PopupEvent>();

                for (int i = 0; i < events.length(); ++i) {
                    JsonConfig jsonEvent = new JsonConfig(events.getJSONObject(i), localeLang);
                    PopupEvent event = new PopupEvent();

                    int count = 0;

                    JSONArray allowdTimeZones = jsonEvent.optJSONArray(PopupEvent.TIMEZONE_KEY);
                    JSONArray allowedLanguages = jsonEvent.optJSONArray(PopupEvent.LANGUAGE_KEY);

                    // A missing timezone or language list counts as a match; a present list must
                    // contain the device value.
                    boolean checkTimeZone = allowdTimeZones == null;
                    if (!checkTimeZone) {
                        for (int j = 0; j < allowdTimeZones.length(); ++j) {
                            if (allowdTimeZones.getInt(j) == timeOffset) {
                                checkTimeZone = true;
                                break;
                            }
                        }
                    }
                    if (checkTimeZone)
                        count++;

                    boolean checkLanguage = allowedLanguages == null;
                    if (!checkLanguage) {
                        for (int j = 0; j < allowedLanguages.length(); ++j) {
                            String lang = allowedLanguages.getString(j);
                            if (lang.compareToIgnoreCase(localeLang) == 0) {
                                checkLanguage = true;
                                break;
                            }
                        }
                    }

                    if (checkLanguage)
                        count++;

                    boolean checkCountry = isCountryAllowed(jsonEvent, localeCountry);

                    if (checkCountry)
                        count++;

                    // Time zone, language and country must all match; otherwise the event is
                    // dropped without a log.
                    if (count != 3)
                        continue;

                    // These three keys are required, so an event without one fails the whole
                    // parse.
                    event.eventId = jsonEvent.getString(PopupEvent.EVENT_ID_KEY);
                    event.startDate = jsonEvent.getString(PopupEvent.START_DATE_KEY);
                    event.endDate = jsonEvent.getString(PopupEvent.END_DATE_KEY);

                    event.url = jsonEvent.optString(PopupEvent.URL_KEY, "");
                    event.urlInApp = jsonEvent.optBoolean(PopupEvent.URL_IN_APP_KEY, false);

                    event.checkScheme = null;
                    // Defaults when no condition object exists: no scheme check, installed
                    // condition not, no app launch and paid condition both.
                    event.installedCondition = "not";
                    event.runInstalledApp = false;
                    event.paidCondition = "both";

                    JsonConfig eventCondition = jsonEvent.optConfig(PopupEvent.CONDITION_KEY);
                    if (eventCondition != null) {
                        event.checkScheme = eventCondition.optString(PopupEvent.CHECK_SCHEME_KEY, null);
                        event.installedCondition = eventCondition.optString(PopupEvent.INSTALLED_KEY, "not");
                        event.runInstalledApp = eventCondition.optBoolean(PopupEvent.RUN_INSTALLED_APP_KEY, false);
                        event.paidCondition = eventCondition.optString(PopupEvent.PAID_KEY, "both");
                    }

                    JsonConfig dialogObject = jsonEvent.getConfig(PopupEvent.DIALOG_KEY);
                    String dialogType = dialogObject.getString(PopupEvent.TYPE_KEY);
                    event.dialog = new PopupDialog();

                    if (dialogType.compareToIgnoreCase(PopupEvent.IMAGE) == 0) {
                        event.dialog.type = DialogType.Image;
                        JsonConfig imageObject = dialogObject.getConfig(PopupEvent.IMAGE);
                        event.dialog.imageLocalPath = imageObject.getString(VersionInfo.LOCALPATH_KEY);
                        // An unsafe image path skips only this event, unlike an unsafe list path.
                        if (!staysInBaseFolder(event.dialog.imageLocalPath)) {
                            Logger.info(LOG_TAG, String.format("invalid localpath(%s)", event.dialog.imageLocalPath));
                            continue;
                        }
                        event.dialog.imageChecksum = imageObject.getString(VersionInfo.CHECKSUM_KEY);
                        event.dialog.imageUrl = imageObject.getString(VersionInfo.URL_KEY);
                        // ok_rect is optional and close_rect required; each array is x, y, width,
                        // height, so 10, 20, 100, 50 becomes the rectangle from 10,20 to 110,70.
                        JSONArray rectOK = dialogObject.optJSONArray(PopupEvent.OK_RECT_KEY);
                        JSONArray rectClose = dialogObject.getJSONArray(PopupEvent.CLOSE_RECT_KEY);

                        if (rectOK != null)
                            event.dialog.okRect = new Rect(rectOK.getInt(0), rectOK.getInt(1), rectOK.getInt(0) + rectOK.getInt(2), rectOK.getInt(1) + rectOK.getInt(3));
                        event.dialog.closeRect = new Rect(rectClose.getInt(0), rectClose.getInt(1), rectClose.getInt(0) + rectClose.getInt(2), rectClose.getInt(1) + rectClose.getInt(3));
                    } else {
                        // Any type other than image is an alert; title, message and close button
                        // text are required.
                        event.dialog.type = DialogType.Alert;
                        event.dialog.title = dialogObject.getString(PopupEvent.TITLE_KEY);
                        event.dialog.message = dialogObject.getString(PopupEvent.MESSAGE_KEY);
                        event.dialog.okButtonText = dialogObject.optString(PopupEvent.OK_BTN_KEY, "");
                        event.dialog.closeButtonText = dialogObject.getString(PopupEvent.CLOSE_BTN_KEY);
                    }

                    JsonConfig exposeObject = jsonEvent.getConfig(PopupEvent.EXPOSE_KEY);

                    String expose_type = exposeObject.getString(PopupEvent.EXPOSE_TYPE_KEY);
                    // A type matching none of the three leaves exposeType null, which
                    // recordExposure skips.
                    if (expose_type.compareToIgnoreCase(PopupEvent.PERIOD) == 0) {
                        event.exposeType = ExposeType.Period;
                    } else if (expose_type.compareToIgnoreCase(PopupEvent.TIMES) == 0) {
                        event.exposeType = ExposeType.Times;
                    } else if (expose_type.compareToIgnoreCase(PopupEvent.UNTIL_OK) == 0) {
                        event.exposeType = ExposeType.UntilOk;
                    }

                    event.exposeValue = exposeObject.getInt(PopupEvent.VALUE_KEY);
                    result_events.add(event);
                }

                result.events = result_events;
            }
        } catch (JSONException ex) {
            result = null;
        }

        return result;
    }

    /**
     * Splits on slashes and backslashes and rejects any segment equal to ..; null passes. a/../b
     * is rejected, while a..b passes because no segment is exactly ..
     */
    private static boolean staysInBaseFolder(String path) {
        if (path == null) {
            return true;
        }
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without a condition object every country passes. A restricted country blocks first; then a
     * missing allowed list passes everyone, an empty one blocks everyone, and otherwise the device
     * country must be listed, compared in upper case.
     */
    private boolean isCountryAllowed(JsonConfig json, String countryCode) throws JSONException {
        JsonConfig conditionJson = json.optConfig(PopupEvent.CONDITION_KEY);
        if (conditionJson == null) {
            return true;
        }

        JSONArray restricted = conditionJson.optJSONArray(PopupEvent.RESTRICTED_COUNTRY_KEY);
        if (restricted != null && restricted.length() != 0) {
            List<String> countries = new ArrayList<String>();
            for (int i = 0; i < restricted.length(); ++i) {
                String country = restricted.getString(i).toUpperCase(Locale.US);
                countries.add(country);
            }

            if (countries.contains(countryCode))
                return false;
        }

        JSONArray allowed = conditionJson.optJSONArray(PopupEvent.ALLOWED_COUNTRY_KEY);
        if (allowed == null) {
            return true;
        }

        if (allowed.length() == 0)
            return false;

        List<String> countries = new ArrayList<String>();
        for (int i = 0; i < allowed.length(); ++i) {
            String country = allowed.getString(i).toUpperCase(Locale.US);
            countries.add(country);
        }

        return countries.contains(countryCode);
    }

    private static final String PREF_FIRST_LAUNCHED_TIME = "info_first_launched_time_millis";
    private static final String PREF_LATEST_LIST_FILE = "info_latest_list_data_file";

    /**
     * apply updates the preferences in memory at once and writes to disk in the background, so
     * getLatestListFile sees the name immediately.
     */
    private void saveLatestListFile(String fileName) {
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_LATEST_LIST_FILE, fileName);
        editor.apply();
    }

    /**
     * Empty string when no name was saved yet, which the list step treats as no previous file.
     */
    private String getLatestListFile() {
        SharedPreferences pref = getPreferences();
        return pref.getString(PREF_LATEST_LIST_FILE, "");
    }

    private SharedPreferences getPreferences() {
        return application.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
    }

    private long firstLaunchedTimeMillis;

    /**
     * Stores the first launch time once and reads it back on later runs;
     * getFirstLaunchedTimeMillis serves the value to the six-hour delay in isDisplayable.
     */
    private void initFirstLaunchTime() {
        SharedPreferences pref = getPreferences();
        if (!pref.contains(PREF_FIRST_LAUNCHED_TIME)) {
            firstLaunchedTimeMillis = System.currentTimeMillis();

            // If the older flag exists, the first launch is placed 24 hours in the past, so the
            // six-hour delay has already elapsed.
            if (pref.contains("flag_skipped_first_check_event")) {
                // one day
                firstLaunchedTimeMillis = firstLaunchedTimeMillis - 86400000L;
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(PREF_FIRST_LAUNCHED_TIME, firstLaunchedTimeMillis);
            editor.apply();
        } else {
            firstLaunchedTimeMillis = pref.getLong(PREF_FIRST_LAUNCHED_TIME, System.currentTimeMillis());
        }
    }

    long getFirstLaunchedTimeMillis() {
        return firstLaunchedTimeMillis;
    }

    public void setApplyFirstLaunchDelay(boolean applyFirstLaunchDelay) {
        this.applyFirstLaunchDelay = applyFirstLaunchDelay;
    }

    public void setUsePatchListener(boolean usePatchListener) {
        this.usePatchListener = usePatchListener;
    }

    public final VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public final ListConfig getLatestListData() {
        return latestListData;
    }

    public final String getUrl() {
        return url;
    }

    private final String versionFileName = "version.json";

    /**
     * True only when the cached version.json parses and the list file it names has content.
     */
    public boolean isCachedVersionValid() {
        String data = FileHelper2.readTextUtf8(FileHelper2.getInternalFile(versionFileName));
        if (!TextUtils.isEmpty(data)) {
            VersionInfo cachedVersion = parseVersionInfo(data);
            if (cachedVersion != null)
                return !TextUtils.isEmpty(FileHelper2.readTextUtf8(FileHelper2.getInternalFile(cachedVersion.listLocalPath)));
        }
        return false;
    }

    /**
     * Seeds the cache from the given texts only when the cached pair is not valid; the list is
     * written to the local path that the given version data names.
     */
    public void cacheVersionData(String data, String listData) {
        if (!isCachedVersionValid()) {
            FileHelper2.writeTextUtf8(FileHelper2.getInternalFile(versionFileName), data);
            VersionInfo cachedVersion = parseVersionInfo(data);
            FileHelper2.writeTextUtf8(FileHelper2.getInternalFile(cachedVersion.listLocalPath), listData);
        }
    }

    public boolean isPopupShown() {
        return popupShown;
    }

    public String transformText(String listLocalFileName) {
        return FileHelper2.readTextUtf8(FileHelper2.getInternalFile(listLocalFileName));
    }

    /**
     * Decodes bytes with the platform default charset, or with null reads the current list file,
     * and strips one leading BOM.
     */
    public String readVersionText(byte[] data) {
        String content = data != null ? new String(data) : transformText(versionInfo.listLocalPath);
        // UTF-8 BOM 헤더 제거
        if (!TextUtils.isEmpty(content) && content.charAt(0) == '\uFEFF') {
            content = content.substring(1);
        }
        return content;
    }

    public boolean showPopup() {
        return showPopup(null);
    }

    /**
     * Same fallback as StateEnd, but latestListData is also reloaded when it exists with empty
     * data.
     */
    public void loadLatestListData() {
        if (versionInfo == null) {
            String data = FileHelper2.readTextUtf8(FileHelper2.getInternalFile(versionFileName));
            if (!TextUtils.isEmpty(data))
                versionInfo = parseVersionInfo(data);
        }
        if (versionInfo != null) {
            if (latestListData == null || TextUtils.isEmpty(latestListData.data)) {
                latestListData = new ListConfig();
                String data = FileHelper2.readTextUtf8(FileHelper2.getInternalFile(versionInfo.listLocalPath));

                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        latestListData.data = jsonObject.optString("data", "");
                    } catch (JSONException ex) {
                        Logger.info(LOG_TAG, ex.toString());
                    }
                }
            }
        }
    }

    /**
     * The store is chosen from cmsId; failing to detect or open one logs an error event.
     */
    public void openAppStore() {
        String packageName = application.getPackageName();
        int detectedStore = StoreLauncher.detectStore(cmsId);

        boolean isMoved = false;
        if (detectedStore != StoreLauncher.STORE_NONE) {
            // NSTORE, Google Play, SSAPPS and Amazon are opened by package name, the others by app id
            if (detectedStore != StoreLauncher.STORE_NSTORE && detectedStore != StoreLauncher.STORE_GOOGLEMARKET
                    && detectedStore != StoreLauncher.STORE_SSAPPS && detectedStore != StoreLauncher.STORE_AMAZON) {
                isMoved = StoreLauncher.launchStore(application, detectedStore, appId, true, false);
            } else {
                isMoved = StoreLauncher.launchStore(application, detectedStore, packageName, true, false);
            }
        } else {
            Log.e(LOG_TAG, "moveToAppStore findMarketFromCMSID return NONE");
        }

        if (!isMoved) {
            WebLogger.getInstance().logEventWithParam("patcher_error", "msg", "update_method_unsupported");
        }
    }

    /**
     * Deletes every history row, so each event counts as never shown; does nothing before init.
     */
    public void clearPopupHistory() {
        if (databaseHelper == null) {
            return;
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(PatchDbSchema.getTableName(), null, null);
        db.close();
    }

    /**
     * Queues each complete image dialog for download and posts the download step; needs
     * versionInfo and a DiffList from restart.
     */
    public void downloadPopupImages() {
        if (versionInfo.events != null) {
            for (PopupEvent p : versionInfo.events) {
                PopupDialog d = p.dialog;
                if (d.type == DialogType.Image && d.imageUrl != null && d.imageLocalPath != null && d.imageChecksum != null) {
                    diffList.addDownloadFile(d.imageUrl, d.imageChecksum, d.imageLocalPath, true);
                }
            }
        }
        setState(PatchState.StateCheckFileAndDownload);
    }

    /**
     * One file to fetch: its URL, expected MD5, internal path and whether a local copy with
     * another checksum is deleted first.
     */
    public class DiffFile {
        public String url = "";
        public String checksum = "";
        public String localPath = "";
        public Boolean replaceExisting = true;
    }

    /**
     * Shared by the diff listener, which fills it, and the download step, which counts finished
     * entries in updatedCount.
     */
    public class DiffList {
        public int updatedCount = 0;
        public ArrayList<DiffFile> diffFiles;
        public ArrayList<String> deleteFiles;
        public HashSet<String> addedKeys;

        public DiffList() {
            updatedCount = 0;
            diffFiles = new ArrayList<DiffFile>();
            deleteFiles = new ArrayList<String>();
            addedKeys = new HashSet<String>();
        }

        public void addDeleteFile(String localPath) {
            if (!staysInBaseFolder(localPath)) {
                Logger.info(LOG_TAG, String.format("invalid local path(%s)", localPath));
                return;
            }
            deleteFiles.add(localPath);
        }

        public void addDownloadFile(String url, String checksum, String localPath, Boolean replaceExisting) {
            // An empty local path falls back to the URL, which then must pass the .. check.
            if (TextUtils.isEmpty(localPath)) localPath = url;

            if (!staysInBaseFolder(localPath)) {
                Logger.info(LOG_TAG, String.format("invalid local path(%s)", localPath));
                return;
            }

            // The URL and path joined form the key, so the same pair added twice is queued once.
            String key = url + localPath;
            if (addedKeys.contains(key))
                return;

            addedKeys.add(key);
            DiffFile diffFile = new DiffFile();
            diffFile.url = url;
            diffFile.checksum = checksum;
            diffFile.localPath = localPath;
            diffFile.replaceExisting = replaceExisting;
            diffFiles.add(diffFile);
        }
    }

    /**
     * Needs init and a URL; resets the popup flag, builds a fresh DiffList, loads or stores the
     * first launch time and starts the chain at StateBegin.
     */
    public void restart() {
        if (application == null) {
            Logger.info(LOG_TAG, "application not set");
            return;
        }
        if (url == null) {
            Logger.info(LOG_TAG, "url not set");
            return;
        }
        if (TestModeHolder.isTestMode(application))
            Toast.makeText(application, "TestMode Activated", Toast.LENGTH_SHORT).show();
        popupShown = false;
        diffList = new DiffList();
        startedTimeMillis = System.currentTimeMillis();
        initFirstLaunchTime();
        setState(PatchState.StateBegin);
    }

    /**
     * Returns false only after showing the forced update dialog; every other case, including no
     * version data, returns true.
     */
    public boolean checkAppVersion(final Activity activity) {
        if (versionInfo != null) {
            // The version that initPatcher read from the manifest, so "1.2.3" counts as 1.23.
            int v1000 = (int) (1000 * appVersion);

            // Forced when the server version is higher and either force_update is set or a list is
            // expected but was never loaded.
            if (v1000 < (int) (1000 * versionInfo.appVersion) && (versionInfo.forceUpdate || (!TextUtils.isEmpty(versionInfo.listUrl) && latestListData == null))) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.sspatcher_notice_dlg_title)
                        .setMessage(versionInfo.notice)
                        .setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                WebLogger.getInstance().logEventWithParam("patcher_update", "button", "ok");
                                openAppStore();
                            }
                        }
                        )
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                WebLogger.getInstance().logEventWithParam("patcher_update", "button", "cancel");
                            }
                        }
                        )
                        .create();

                // Any dismissal, including the one after the update button opened the store, ends
                // the process.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        exitApp(activity);
                    }
                });
                alertDialog.show();
                popupShown = true;
                return false;
            } else if (v1000 < (int) (1000 * versionInfo.appVersion) && !versionInfo.forceUpdate) {
                AlertDialog alertdialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.sspatcher_notice_dlg_title)
                        .setMessage(versionInfo.notice)
                        .setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                WebLogger.getInstance().logEventWithParam("patcher_update", "button", "ok");
                                openAppStore();
                            }
                        }
                        )
                        .setNegativeButton(R.string.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                WebLogger.getInstance().logEventWithParam("patcher_update", "button", "cancel");
                            }
                        }
                        )
                        .setCancelable(true)
                        .show();
                popupShown = false;
            }
        }
        return true;
    }

    public boolean showPopup(ViewGroup rootView) {
        return showPopupIn(rootView, false);
    }

    /**
     * Removes any earlier overlay, lets the interceptor take over, then shows the first
     * displayable event as an alert dialog or an image overlay and records the exposure. Returns
     * false when there is no version data, no events, nothing displayable or no image file;
     * rootView defaults to the activity's decor root, so setActivity must have been called.
     */
    public boolean showPopupIn(ViewGroup rootView, boolean previewMode) {
        if (versionInfo == null)
            return false;

        if (versionInfo.events == null)
            return false;

        final Activity contextActivity = activity;

        if (rootView == null) {
            rootView = (ViewGroup) contextActivity.getWindow().getDecorView().getRootView();
        }

        removePopupView(rootView);

        if (popupInterceptor != null) {
            try {
                PopupContext popupContext = new PopupContext();
                popupContext.activity = contextActivity;
                popupContext.container = rootView;
                popupInterceptor.intercept(popupContext);

                if (popupContext.handled) {
                    return popupContext.result;
                }
            } catch (Throwable ex) {
                Logger.error(LOG_TAG, "", ex);
            }
        }

        final PopupEvent event = getPopupToShow(previewMode);
        long nowTimeMillis = System.currentTimeMillis();

        // getPopupToShow has already checked this, but the check runs again here and can change
        // url as a side effect. A linked event was chosen in preview mode, and is checked so again.
        if (event == null || !event.isDisplayable(nowTimeMillis, previewMode || event instanceof LinkedPopupEvent)) {
            return false;
        }

        if (event.dialog.type == DialogType.Alert) {
            Dialog dialog = createPopupDialog(event);
            dialog.show();
        } else {
            final DefaultImagePopupView pv = createPopupView(event);

            if (pv == null) {
                return false;
            }

            final ViewGroup container = rootView;

            if (event.dialog.okRect != null) {
                // Captured after isDisplayable, so it holds checkScheme when that check swapped
                // the URL.
                final String url = event.url;

                pv.addClickArea(
                        event.dialog.okRect,
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                event.onOkClicked();
                                removePopupView(container);

                                if (popupClosedListener != null) {
                                    popupClosedListener.onPopupClosed(true);
                                }

                                // Market detail links get a referrer added before the view intent
                                // starts in a new task.
                                String urlWithReferrer = appendReferrer(application, url, event);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithReferrer));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                application.startActivity(intent);
                            }
                        }
                );
            }

            if (event.dialog.closeRect != null) {
                pv.addClickArea(
                        event.dialog.closeRect,
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                event.onCloseClicked();
                                removePopupView(container);

                                if (popupClosedListener != null) {
                                    popupClosedListener.onPopupClosed(false);
                                }
                            }
                        }
                );
            }

            final View oldFocus = contextActivity.getCurrentFocus();

            popupLayout = new RelativeLayout(contextActivity);

            // Alpha 175 of 255 dims the screen behind the image with about 69 percent opaque
            // black.
            popupLayout.setBackgroundColor(Color.argb(175, 0, 0, 0));

            // The view must already carry RelativeLayout.LayoutParams, or this cast throws.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pv.getLayoutParams();

            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            popupLayout.addView(pv, params);
            rootView.addView(popupLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // The overlay takes focus so that its key listener receives the back key.
            popupLayout.setFocusableInTouchMode(true);
            popupLayout.setFocusable(true);
            popupLayout.requestFocus();

            // The previous focus is stored in the tag so removePopupView can return focus to it.
            popupLayout.setTag(oldFocus);

            // An empty click listener consumes taps on the dimmed area so views underneath do not
            // get them.
            popupLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });

            popupLayout.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                    // Down and up of back are both consumed, and only the up closes the popup as a
                    // close click.
                    if (keyCode != KeyEvent.KEYCODE_BACK)
                        return false;
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        event.onCloseClicked();
                        removePopupView(container);
                        if (popupClosedListener != null) {
                            popupClosedListener.onPopupClosed(false);
                        }
                    }
                    return true;
                }
            });
        }

        // Recorded as soon as the popup appears, before any button is pressed.
        event.markShown();

        return true;
    }

    /**
     * Restores the stored focus, hides and empties the overlay and detaches it from its parent, or
     * from rootView when it has none; a second call does nothing because popupLayout is then null.
     */
    public void removePopupView(ViewGroup rootView) {
        if (popupLayout != null) {
            Object tag = popupLayout.getTag();

            if (tag != null && tag instanceof View) {
                View oldFocus = (View) tag;
                try {
                    oldFocus.requestFocus();
                } catch (Throwable ignored) {
                    Log.e(LOG_TAG, "", ignored);
                }
            }
            popupLayout.setVisibility(View.GONE);

            popupLayout.removeAllViews();

            ViewGroup parent = (ViewGroup) popupLayout.getParent();
            if (parent != null) {
                parent.removeView(popupLayout);
            } else {
                rootView.removeView(popupLayout);
            }

            popupLayout = null;
        }
    }

    /**
     * Leaves a URL unchanged unless it is a market details link without a referrer; otherwise it
     * appends an encoded referrer with medium evtpopup and the event id as campaign.
     */
    static String appendReferrer(Context context, String url, PopupEvent ev) {
        if (url.contains("referrer=") || !url.startsWith("market://details?id=")) {
            return url;
        }

        StoreLauncher.ReferrerInfo referrer = new StoreLauncher.ReferrerInfo();
        referrer.source = StoreLauncher.ReferrerInfo.getDefaultSource(context);
        referrer.medium = "evtpopup";
        referrer.campaign = ev.eventId;

        String referrerQueryString = StoreLauncher.ReferrerInfo.buildQueryString(context, referrer);
        referrerQueryString = Uri.encode(referrerQueryString);
        url += "&referrer=" + referrerQueryString;
        return url;
    }

    /**
     * Buttons appear only for non-empty texts; OK logs, notifies the listener and opens the URL,
     * while close and cancel both count as a close.
     */
    public Dialog createPopupDialog(final PopupEvent event) {
        final String url = event.url;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(event.dialog.message);
        builder.setTitle(event.dialog.title);

        if (!TextUtils.isEmpty(event.dialog.okButtonText)) {
            builder.setPositiveButton(event.dialog.okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    event.onOkClicked();
                    if (popupClosedListener != null) {
                        popupClosedListener.onPopupClosed(true);
                    }

                    String urlWithReferrer = appendReferrer(application, url, event);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithReferrer));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(intent);
                }
            }
            );
        }

        if (!TextUtils.isEmpty(event.dialog.closeButtonText)) {
            builder.setNegativeButton(event.dialog.closeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Logger.info(LOG_TAG, "close");
                    event.onCloseClicked();
                    if (popupClosedListener != null) {
                        popupClosedListener.onPopupClosed(false);
                    }
                }
            }
            );
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                Logger.info(LOG_TAG, "cancel");
                event.onCloseClicked();
                if (popupClosedListener != null) {
                    popupClosedListener.onPopupClosed(false);
                }
            }
        }
        );

        return builder.create();
    }

    /**
     * Returns null when the image file is missing or decoding throws, and showPopupIn then shows
     * nothing.
     */
    public DefaultImagePopupView createPopupView(PopupEvent event) {
        Bitmap image;
        File file = FileHelper2.getInternalFile(event.dialog.imageLocalPath);
        if (!file.exists()) {
            return null;
        }

        try {
            image = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Throwable ex) {
            Logger.error(LOG_TAG, "", ex);
            return null;
        }

        DefaultImagePopupView view = new DefaultImagePopupView(activity, image);

        return view;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the first event whose id starts with the stored prefix, wrapped as LinkedPopupEvent,
     * and clears both properties so it is offered once; an expired link also clears them.
     */
    private PopupEvent getLinkedPopupEvent(long nowTimeMillis) {
        String eventIDPrefix = AppProperties.getPropertyOrDefault(application, PREF_LINKED_POPUP_PREFIX, "").trim();
        if (TextUtils.isEmpty(eventIDPrefix)) {
            return null;
        }

        // The default 0 makes a link without an expiry time count as expired at once; an
        // unparsable value keeps Long.MAX_VALUE, so the link never expires.
        String endTimeText = AppProperties.getPropertyOrDefault(application, PREF_LINKED_POPUP_EXPIRED, "0").trim();
        long endTimeMillis = Long.MAX_VALUE;

        try {
            endTimeMillis = Long.parseLong(endTimeText);
        } catch (NumberFormatException e) {
            Logger.error(LOG_TAG, "", e);
        }

        if (nowTimeMillis > endTimeMillis) {
            LinkedPopupEvent.clearPopupPrefs();
            return null;
        }

        for (PopupEvent e : versionInfo.events) {
            if (e == null || e.eventId == null)
                continue;

            if (e.eventId.startsWith(eventIDPrefix)) {
                LinkedPopupEvent.clearPopupPrefs();
                return new LinkedPopupEvent(e);
            }
        }

        return null;
    }

    /**
     * Needs versionInfo with a non-null events list. A linked event, when found, replaces the
     * whole list and forces preview mode; otherwise the first displayable event in JSON order
     * wins.
     */
    public PopupEvent getPopupToShow(boolean previewMode) {
        long nowTimeMillis = System.currentTimeMillis();

        ArrayList<PopupEvent> popupEvents = versionInfo.events;

        PopupEvent linkedEvent = getLinkedPopupEvent(nowTimeMillis);
        if (linkedEvent != null) {
            popupEvents = new ArrayList<PopupEvent>(1);
            popupEvents.add(linkedEvent);
            previewMode = true;
        }

        int count = popupEvents.size();

        for (int i = 0; i < count; ++i) {
            PopupEvent ev = popupEvents.get(i);

            if (ev.isDisplayable(nowTimeMillis, previewMode))
                return ev;
        }

        return null;
    }

    /**
     * Readable for checks and writable for saves; the callers in this class close the database
     * they get.
     */
    SQLiteDatabase getDatabase(boolean readOnly) {
        if (readOnly) {
            return databaseHelper.getReadableDatabase();
        } else {
            return databaseHelper.getWritableDatabase();
        }
    }

    public DiffList getDiffList() {
        return diffList;
    }

    /**
     * Property names, read through AppProperties, for the event id prefix and the expiry time in
     * milliseconds of a linked popup.
     */
    public static final String PREF_LINKED_POPUP_PREFIX = "sspatcher_linked_popup_event_id_prefix";
    public static final String PREF_LINKED_POPUP_EXPIRED = "sspatcher_linked_popup_expired_time";

    /**
     * A copy of a matched event that is shown in preview mode and leaves no exposure history.
     */
    private static class LinkedPopupEvent extends PopupEvent {
        LinkedPopupEvent(PopupEvent other) {
            super(other);
        }

        static void clearPopupPrefs() {
            Application app = PatchManager.getInstance().application;
            AppProperties.setProperty(app, PREF_LINKED_POPUP_PREFIX, "");
            AppProperties.setProperty(app, PREF_LINKED_POPUP_EXPIRED, "0");
        }

        @Override
        public void markShown() {
            super.recordExposure(false);
        }
    }
}
