/*
 * Hosts the app's main screen: a RecyclerView whose rows MainTabController fills per tab, a
 * scroll-to-top button, an option menu, background music and a chain of startup dialogs. Dialogs
 * from the network, storage, notice, gift, coupon, promotion, review, recommend and ad-popup
 * checks are not shown directly but queued as Runnables in pendingActions. runNextPending runs the
 * head of that queue only while dialogShowing is false, and most dialog close paths clear the flag
 * and call it again. onCreate mostly queues steps and chooses the first tab, and onResume adds
 * more and starts the queue. EventBus links the activity to tab selection, purchase rows and
 * permission requests, and links arriving in onNewIntent open a package preview.
 */
package kr.co.sysavan.bodlebookiap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import app.promo.popup.PopupBuilder;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.album.AlbumPlayer;
import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.alarm.MonthlyAlarmScheduler;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.bodlebookiap.gift.GiftItem;
import kr.co.sysavan.bodlebookiap.playground.InstalledAppChecker;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundEventSubscriber;
import kr.co.sysavan.bodlebookiap.product.RowEvents;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.bodlebookiap.promotion.Promotion;
import kr.co.sysavan.bodlebookiap.promotion.PromotionManager;
import kr.co.sysavan.bodlebookiap.promotion.SharePromotion;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.recommend.RecommendCampaignManager;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.bodlebookiap.widget.ItemAdapter;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponRequestParams;
import kr.co.sysavan.sscoupon.CouponWebListener;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLogger;
import kr.co.sysavan.sspatcher.popup.DefaultImagePopupView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private static final int PREVIEW_URI_CODE = 1;
    private static final int NONE_CODE = 0;

    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * Maps URIs with authority main and path store/preview to PREVIEW_URI_CODE; anything else
     * gives UriMatcher.NO_MATCH (-1), which the switch in onNewIntent ignores.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate; the tab switches and onDestroy's bus unregister rely on it being set.
     */
    private MainTabController tabController;
    private View scrollToTopView;
    private OptionMenuView optionMenuView;
    private RelativeLayout dimOverlay;
    /**
     * Album item waiting on the storage permission; PermissionRequester.request sets it, and the
     * request code 0 result hands it to ServiceLauncher.
     */
    private AlbumItem pendingItem;
    /**
     * FIFO of deferred dialog steps. Producers append through queueDialog, and the recommend
     * managers receive the list itself in onResume; runNextPending removes from the front, one
     * entry per call.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<>();
    /**
     * Separates the first onResume after creation, which enqueues the slot popup, from later
     * resumes, which enqueue the first popup instead.
     */
    private boolean firstResume = true;

    static {
        uriMatcher.addURI("main", "store/preview", PREVIEW_URI_CODE);
    }

    /**
     * Wires the scroll-to-top button: a tap jumps the list to position 0, and the adapter's
     * position callback shows the button once the first visible row index passes 5. The callback
     * reads scrollToTopView, so onCreate assigns that field before calling this.
     */
    private void setupScrollTop(ItemAdapter adapter) {
        View snifferView = findViewById(R.id.iv_scroll_to_top);
        snifferView.setVisibility(View.INVISIBLE);
        snifferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        });
        adapter.setPositionListener(new ItemAdapter.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int first, int last) {
                boolean visible = scrollToTopView.getVisibility() == View.VISIBLE;
                // Example: first = 6 gives true and shows the button, first = 5 gives false and
                // hides it.
                boolean newVisible = first > 5;
                // Returning when it is already visible keeps setOverlayVisible from restarting the
                // 500 ms fade-in on every scroll callback; hiding has no animation, so repeating
                // it changes nothing.
                if (newVisible && visible) {
                    return;
                }
                setOverlayVisible(newVisible);
            }
        });
    }

    /**
     * Shows an image popup from PatchManager over the whole activity inside a dim overlay. The
     * overlay keeps dialogShowing true until the OK area, the close button or Back is pressed.
     */
    private void showPopup(final PatchManager.PopupEvent popupEvent) {
        final DefaultImagePopupView popupView = PatchManager.getInstance().createPopupView(popupEvent);
        // With no view to show, the event is only logged as a popup_fail error carrying its event
        // id.
        if (popupView == null) {
            WebLogger.getInstance().logEventWithParams("err", "type", "popup_fail", "msg1", popupEvent.eventId);
            return;
        }
        // The OK area is optional; when present, a tap reports the click, tears down the overlay,
        // lets the queue continue and then opens the event URL.
        if (popupEvent.dialog.okRect != null) {
            final String url = popupEvent.url;
            popupView.addClickArea(popupEvent.dialog.okRect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupEvent.onOkClicked();
                    removeOverlay();
                    // resumePending clears dialogShowing and may run the next queued step before
                    // the URL activity starts.
                    resumePending();
                    // A URL that cannot be parsed or has no matching activity is caught and
                    // printed, so only the navigation is lost.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (popupEvent.dialog.closeRect != null) {
            popupView.addClickArea(popupEvent.dialog.closeRect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupEvent.onCloseClicked();
                    removeOverlay();
                    dialogShowing = false;
                    runNextPending();
                }
            });
        }

        // A new overlay is built for each popup; removeOverlay detaches it and clears the field.
        dimOverlay = new RelativeLayout(this);
        dimOverlay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting on ACTION_DOWN alone keeps one press from closing the popup twice; every
                // other key returns false and falls through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    popupEvent.onCloseClicked();
                    removeOverlay();
                    dialogShowing = false;
                    runNextPending();
                    return true;
                }
                return false;
            }
        });
        // Added at full size to the root layout, the overlay covers every other view of the
        // activity.
        RelativeLayout root = findViewById(R.id.test_activity);
        root.addView(dimOverlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // dialogShowing is set as the popup goes up so runNextPending holds the rest of the queue
        // until a close path clears it.
        dialogShowing = true;
        popupEvent.markShown();
        View dimView = new View(this);
        // Alpha 166 of 255 gives black at about 65 percent opacity behind the popup.
        dimView.setBackgroundColor(Color.argb(166, 0, 0, 0));
        dimOverlay.addView(dimView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
        // Popups whose layout width equals their height are wrapped by PopupBuilder; the others
        // are centered with their own layout params.
        if (popupParams.width == popupParams.height) {
            dimOverlay.addView(new PopupBuilder(this).createPopup(popupView));
        } else {
            popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            dimOverlay.addView(popupView, popupParams);
        }
        // The overlay must be focusable for its key listener to receive Back; requestFocus at the
        // end takes the focus.
        dimOverlay.setFocusableInTouchMode(true);
        dimOverlay.setFocusable(true);
        dimOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //단순 빈 영역 입력 불가 처리
            }
        });
        dimOverlay.requestFocus();
    }

    /**
     * The queue argument decides how the result dialog is shown. When it is true the dialog is
     * queued and firstTab is set to the my album tab for onCreate to use. When it is false the
     * dialog is shown at once and the my album tab is opened directly.
     */
    private void showGiftDialog(boolean queue) {
        // ShareGiftManager reports whether any share gifts were added; with none, no dialog is
        // built and firstTab is untouched.
        if (!ShareGiftManager.addShareGifts(this)) {
            return;
        }

        // Rebuilding the bought ids first lets the my album tab include the new gifts when it is
        // shown.
        DataManager.getInstance().rebuildBoughtIds();

        // Only the queued form gets the shared listeners that clear dialogShowing and advance the
        // queue; the immediate form gets null listeners, so its button and Back just dismiss it.
        DialogInterface.OnClickListener listener = queue
                ? confirmListener : null;
        DialogInterface.OnCancelListener cancelListener = queue
                ? MainActivity.this.cancelListener : null;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.sharegiftsuccess)
                .setPositiveButton(R.string.confirm, listener)
                .setOnCancelListener(cancelListener)
                .create();

        if (queue) {
            queueDialog(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                    dialogShowing = true;
                }
            });
            // showGiftDialog(true) runs in onCreate after the first initFirstStartTab call, so
            // this value replaces the tab chosen there.
            firstTab = MainTabController.TAB_MYALBUM;
        } else {
            // Immediate form, used from onResume: flags the my album tab in SessionState, switches
            // to it and shows the dialog outside the queue.
            SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
            tabController.showTab(MainActivity.this, MainTabController.TAB_MYALBUM);
            dialog.show();
        }
    }

    /**
     * The button fades in over 500 ms when shown and disappears at once when hidden.
     */
    private void setOverlayVisible(boolean show) {
        scrollToTopView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            final AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(500);
            scrollToTopView.startAnimation(fadeInAnim);
        }
    }

    /**
     * Queues an update notice when the version info reports an app version above BookConfig.scale
     * and carries notice text. It returns false only when there is no version info; onCreate
     * ignores the result.
     */
    private boolean checkNotice() {
        final PatchManager.VersionInfo version = PatchManager.getInstance().getVersionInfo();
        if (version == null) {
            return false;
        }
        // Example: appVersion 12 with BookConfig.scale 10 and a non-empty notice queues the
        // dialog; appVersion 10 or -1 queues nothing.
        if (version.appVersion > -1 && version.appVersion > BookConfig.scale) {
            if (version.notice.length() > 0) {
                final String notice = version.notice;
                // A forced update gets a dialog whose confirm and cancel both end the app, so the
                // queue never resumes; a normal update lets the user continue.
                queueDialog(version.forceUpdate ? new Runnable() {
                            @Override
                            public void run() {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After opening the store the task is sent back, the
                                        // activity finished and the process killed.
                                        PatchManager.getInstance().openAppStore();
                                        moveTaskToBack(true);
                                        finish();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                };
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(notice)
                                        .setCancelable(true)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                moveTaskToBack(true);
                                                finish();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        })
                                        .setPositiveButton(R.string.confirm, listener)
                                        .show();
                            }
                        }
                        : new Runnable() {
                            @Override
                            public void run() {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PatchManager.getInstance().openAppStore();
                                        // Confirm opens the store and then resumes the queue; the
                                        // cancel button and Back go through the shared listeners.
                                        resumePending();
                                    }
                                };
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(notice)
                                        .setPositiveButton(R.string.confirm, listener)
                                        .setNegativeButton(R.string.cancel, confirmListener)
                                        .setOnCancelListener(cancelListener)
                                        .show();
                                dialogShowing = true;
                            }
                        }
                );
            }
        }
        return true;
    }

    /**
     * Runs from onCreate only when BookConfig.purchaseEnabled is false. Without a restore history
     * it queues a silent restore that starts 1.5 s after its turn; that step sets no dialog flag,
     * and the queue moves again when the restore result calls runNextPending.
     */
    private void initPurchases() {
        if (!PurchaseManager.getInstance().hasRestoreHistory()) {
            queueDialog(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restorePurchases(true);
                        }
                    }, 1500);
                }
            });
        } else {
            // With a history present, it flags the my album and store tabs in SessionState and
            // reselects the last tab through the bus.
            SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
            SessionState.getInstance().setFlag(MainTabController.TAB_STORE);
            EventBus.getDefault().post(new MainTabController.TabSelectEvent(this, SessionState.getInstance().getLastIndex()));
        }
    }

    /**
     * Queues at most one warning: a dialog for unmounted external storage, or a low-space dialog
     * when the available space is below 32 * 1024 * 1024 = 33,554,432.
     */
    private void checkExternalStorage() {
        if (!FileHelper.getInstance().isExternalMounted()) {
            queueDialog(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.external_storage_not_installed))
                            .setPositiveButton(R.string.confirm, confirmListener)
                            .setOnCancelListener(cancelListener)
                            .show();
                    dialogShowing = true;
                }
            });
        } else {
            long size = FileHelper.getInstance().getExternalAvailableSpace();
            if (size < 32 * 1024 * 1024) {
                queueDialog(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(getString(R.string.external_storage_exceed))
                                .setPositiveButton(R.string.confirm, confirmListener)
                                .setOnCancelListener(cancelListener)
                                .show();
                        dialogShowing = true;
                    }
                });
            }
        }
    }

    /**
     * Tab chosen for onCreate's showTab; -1 means none yet, and initFirstStartTab picks only while
     * it holds -1.
     */
    private int firstTab = -1;

    /**
     * Hides, empties and detaches the overlay when one exists, then nulls the field, so a second
     * call finds nothing to remove.
     */
    private void removeOverlay() {
        RelativeLayout root = findViewById(R.id.test_activity);
        if (dimOverlay != null) {
            dimOverlay.setVisibility(View.GONE);
            dimOverlay.removeAllViews();
            root.removeView(dimOverlay);
        }
        dimOverlay = null;
    }

    /**
     * Built during activity construction on the main thread, so the delayed restore in
     * initPurchases runs there.
     */
    private Handler handler = new Handler();

    /**
     * Queues the PatchManager popup step. The popup is picked when the step runs, not when it is
     * queued; with none, a non-empty ScreenMetrics.patchMessage is shown instead, otherwise the
     * queue moves on at once so an empty step does not stall it.
     */
    private void showAdPopup() {
        PatchManager.getInstance().setActivity(MainActivity.this);
        queueDialog(new Runnable() {
            @Override
            public void run() {
                PatchManager.PopupEvent event = PatchManager.getInstance().getPopupToShow(false);
                if (event == null) {
                    String patchMessage = ScreenMetrics.patchMessage;
                    if (patchMessage != null && patchMessage.length() > 0) {
                        showUpdateNotice();
                    } else {
                        runNextPending();
                    }
                } else if (event.dialog.type == PatchManager.DialogType.Image) {
                    showPopup(event);
                } else {
                    // Non-image popups are PatchManager dialogs; their close listener advances the
                    // queue unless appExit is true, in which case the queue stays stopped.
                    PatchManager.getInstance().setPopupClosedListener(new PatchManager.PopupClosedListener() {
                        @Override
                        public void onPopupClosed(boolean appExit) {
                            if (appExit) {
                                return;
                            }
                            dialogShowing = false;
                            runNextPending();
                        }
                    });
                    PatchManager.getInstance().createPopupDialog(event).show();
                    dialogShowing = true;
                    event.markShown();
                }
            }
        });
    }

    /**
     * Tab index for the next onResume to select after a preview launch; -1 means none, and
     * onNewIntent sets 2.
     */
    private int pendingPreviewId = -1;

    /**
     * Stops the current album item when leaving from the my album tab, so onResume's
     * loadPendingItem can start downloads again, removes PatchManager popup views from rl_main and
     * pauses the music.
     */
    @Override
    protected void onPause() {
        super.onPause();

        TtsTimer.reportElapsed();
        if (SessionState.getInstance().getLastIndex() == MainTabController.TAB_MYALBUM) {
            savePendingItem();
        }
        PatchManager.getInstance().removePopupView((RelativeLayout) findViewById(R.id.rl_main));
        BgmPlayer.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        // onCreate registers this activity and its tab controller on the bus.
        EventBus.getDefault().unregister(tabController);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Bus event carrying an album item that needs the storage permission; onEvent receives it and
     * request runs against this activity.
     */
    public static class PermissionRequester {
        private AlbumItem item;

        public PermissionRequester(AlbumItem item) {
            this.item = item;
        }

        /**
         * This private method is reachable from MainActivity because the class is nested. The item
         * waits in pendingItem, and request code 0 must match the case in
         * onRequestPermissionsResult.
         */
        private void request(MainActivity activity) {
            activity.pendingItem = item;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + Arrays.toString(permissions) + "], grantResults = [" + Arrays.toString(grantResults) + "]");
        switch (requestCode) {
            case 0:
                // Any non-empty result resumes the waiting item and refreshes the list; an empty
                // array, which Android delivers when the request is interrupted, leaves the item
                // waiting.
                if (grantResults.length > 0) {
                    ServiceLauncher.getInstance().resumeItem(pendingItem);
                    notifyAdapter();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Immersive flags are reapplied on every resume and focus change because the system can
        // clear them.
        Prefs.hideSystemUi(getWindow().getDecorView());

        TtsTimer.reportElapsed();
        // Promotion, recommend, review and gift steps are added here, before the runNextPending
        // call at the end starts the queue.
        showPromotion();

        InstalledAppChecker.checkInstalls(this);

        // A preview launched from onNewIntent returns here with pendingPreviewId set; that tab is
        // selected once, and the pending item load is skipped for this resume.
        if (pendingPreviewId >= 0) {
            EventBus.getDefault().post(new MainTabController.TabSelectEvent(this, pendingPreviewId));
            pendingPreviewId = -1;
        } else if (SessionState.getInstance().getLastIndex() == MainTabController.TAB_MYALBUM) {
            loadPendingItem();
        }

        // The build's default URL key decides between the daily recommend dialog and the campaign
        // popups; the comparison ignores case.
        if (BookConfig.defaultUrl.equalsIgnoreCase("ssbooks.com_bodlebookiaptale.kr_android_googlemarket")) {
            // RecommendManager adds its dialog straight into pendingActions.
            RecommendManager.getInstance().queueTodayDialog(this, pendingActions);
            // Each event is logged with today's recommendation; cancel, lock failure and going to
            // the store end the dialog path, so those three resume the queue.
            RecommendManager.getInstance().setListener(new RecommendManager.RecommendListener() {
                @Override
                public void onEvent(RecommendManager.RecommendEvent event) {
                    String todayRecommend = RecommendManager.getInstance().getTodayRecommend();
                    switch (event) {
                        case RECOMMEND_SHOW:
                            AnalyticsLogger.getInstance().logTodayRecommendDisplay(todayRecommend);
                            break;

                        case RECOMMEND_CLICK:
                            AnalyticsLogger.getInstance().logTodayRecommendClick(todayRecommend);
                            break;

                        case RECOMMEND_CANCEL:
                            AnalyticsLogger.getInstance().logTodayRecommendCancel(todayRecommend);
                            resumePending();
                            break;

                        case KIDSLOCK_SHOW:
                            AnalyticsLogger.getInstance().logTodayRecommendKidsLockShow(todayRecommend);
                            break;

                        case KIDSLOCK_SUCCESS:
                            AnalyticsLogger.getInstance().logTodayRecommendKidsLockSuccess(todayRecommend);
                            break;

                        case KIDSLOCK_FAIL:
                            AnalyticsLogger.getInstance().logTodayRecommendKidsLockFail(todayRecommend);
                            resumePending();
                            break;

                        case GO_STORE:
                            AnalyticsLogger.getInstance().logTodayRecommendGoStore(todayRecommend);
                            resumePending();
                            break;
                    }
                }
            });
        } else {
            // The first resume after creation queues the slot popup and later resumes queue the
            // first popup; both close through dismissListener.
            if (firstResume) {
                firstResume = false;
                RecommendCampaignManager.getInstance().enqueueSlotPopup(this, dismissListener, pendingActions);
            } else {
                RecommendCampaignManager.getInstance().enqueueFirstPopup(this, dismissListener, pendingActions);
            }
        }

        showReviewDialog();
        // Immediate gift form; it switches to my album and shows its dialog without waiting in the
        // queue.
        showGiftDialog(false);

        BgmPlayer.getInstance().resume();

        // Starts the queue: steps queued in onCreate and above begin showing here, one at a time.
        runNextPending();
    }

    /**
     * Shared by queued dialogs: a confirm click clears dialogShowing and runs the next step.
     * cancelListener does the same for Back and outside taps.
     */
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialogShowing = false;
            runNextPending();
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialogShowing = false;
            runNextPending();
        }
    };

    /**
     * Used where a dialog's own buttons carry no queue logic, such as showUpdateNotice and the
     * campaign popups, so any way of closing moves the queue on.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
            runNextPending();
        }
    };

    /**
     * Queues a warning when Prefs reports no network or airplane mode; any other network type
     * queues nothing.
     */
    public void checkNetwork() {
        final PatchManager.NetworkType type = Prefs.getNetworkType();
        if (type == PatchManager.NetworkType.None || type == PatchManager.NetworkType.Airplane) {
            queueDialog(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.network_not_connected))
                            .setPositiveButton(getString(R.string.confirm), confirmListener)
                            .setOnCancelListener(cancelListener)
                            .show();
                    dialogShowing = true;
                }
            });
        }
    }

    /**
     * Blocks queuing a second share promotion while one is queued or showing; the promotion's
     * dismiss listener clears it.
     */
    private boolean promoShowing = false;

    /**
     * Each check returns early: language code ko, song mode, the given store type, sharing
     * available, promotion not done and present, and no promotion already pending.
     */
    private void showPromotionDialog() {
        if (!BookConfig.pendingUrl.equals("ko")) {
            return;
        }

        if (BookConfig.currentMode != BookConfig.BookMode.SongMode) {
            return;
        }

        if (BookConfig.purchaseInfo != PurchaseManager.StoreType.GoogleStoreV3) {
            return;
        }

        final SharePromotion sharePromotion = SharePromotion.getInstance(getApplication());
        if (!SharePromotion.isShareAvailable(this)) {
            return;
        }
        sharePromotion.load();
        if (sharePromotion.isDone()) {
            return;
        }
        final Promotion promotion = sharePromotion.getPromotion();
        if (promotion == null) {
            return;
        }
        if (promoShowing) {
            return;
        }
        promoShowing = true;
        queueDialog(new Runnable() {
            @Override
            public void run() {
                sharePromotion.show(MainActivity.this, promotion, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        promoShowing = false;
                        dialogShowing = false;
                        runNextPending();
                    }
                });
                dialogShowing = true;
            }
        });
    }

    private void showPromotion() {
        PromotionManager.getInstance().refresh();
        showPromotionDialog();
    }

    /**
     * Shown from the ad popup step; its button has no listener, so closing it in any way reaches
     * dismissListener, which advances the queue.
     */
    private void showUpdateNotice() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(ScreenMetrics.patchMessage)
                .setPositiveButton(R.string.sspatcher_dlg_confirm, null)
                .setOnDismissListener(dismissListener)
                .show();
    }

    /**
     * Picks tab index 0, 1 or 2 at random, weighted by up to three integers from the config array
     * under prefix. Weights become a running sum and a random number below the total is placed in
     * it. Example: 5, 3, 2 give 5, 8, 10; rand 0 to 4 returns 0, 5 to 7 returns 1, 8 or 9 returns
     * 2. A missing array returns 2.
     */
    int pickFirstTab(String prefix) {
        int numTabs = 3;
        String[] pickValues = DataManager.getInstance().getConfig().getStringArray(prefix);
        if (pickValues != null) {
            int[] pickRates = new int[numTabs];
            for (int i = 0; i < pickValues.length; i++) {
                String col = pickValues[i];
                // Parsing and storing share one try, so a non-numeric entry stays 0 and an entry
                // past the third throws an index error that is logged and skipped.
                try {
                    int value = Integer.parseInt(col);
                    pickRates[i] = value;
                } catch (Exception ex) {
                    Logger.e(TAG, "", ex);
                }
            }
            for (int i = 1; i < numTabs; i++) {
                pickRates[i] += pickRates[i - 1];
            }
            // An all-zero total is forced to 1 so nextInt gets a positive bound; rand is then 0,
            // no running sum exceeds it, and the result is 2.
            if (pickRates[numTabs - 1] == 0) {
                pickRates[numTabs - 1] = 1;
            }
            int rand = new Random().nextInt(pickRates[numTabs - 1]);
            // Only the first two ranges are tested; falling past both means tab 2.
            for (int i = 0; i < (numTabs - 1); i++) {
                if (rand >= pickRates[i]) {
                    continue;
                }
                if (i == 0) {
                    return 0;
                }
                if (i == 1) {
                    return 1;
                }
                break;
            }
        }
        return 2;
    }

    /**
     * Picks firstTab once. A first-time user (counts.first == 0) and a paying user (counts.second
     * > 0) each use their own weighted rate; others open on the store tab within the configured
     * hours after install and use the free-user rate afterwards.
     */
    private void initFirstStartTab() {
        Logger.d(TAG, "initFirstStartTab()");
        if (firstTab != -1) {
            return;
        }

        firstTab = MainTabController.TAB_STORE;
        String prefix;
        if (DataManager.getInstance().counts.first == 0) {
            Logger.d(TAG, "initFirstStartTab( 1 )");
            prefix = "firstuser_firsttab_rate";
            firstTab = pickFirstTab(prefix);
        } else if (DataManager.getInstance().counts.second > 0) {
            Logger.d(TAG, "initFirstStartTab( 2 )");
            prefix = "paiduser_firsttab_rate";
            firstTab = pickFirstTab(prefix);
        } else {
            long installed = System.currentTimeMillis() - DataManager.getInstance().getInstalledTime();
            // Hours from config become milliseconds; a missing key gives 0, so the store-only
            // window is empty.
            long duration = DataManager.getInstance().getConfig().getIntOrDefault("freeuser_firsttab_store_duration_hours", 0) * 60 * 60 * 1000;
            long threshold = duration;    //카운트 모드에서는 일을 2분처럼 처리한다.
            if (BookConfig.offlineMode) {
                // Example: 24 hours is 86,400,000 ms, and 86,400,000 * 120 / 86,400 = 120,000 ms,
                // two minutes.
                threshold = duration * 60 * 2 / (24 * 60 * 60);
            }
            if (installed <= threshold) {
                Logger.d(TAG, "initFirstStartTab( 4 )");
                firstTab = MainTabController.TAB_STORE;
            } else {
                Logger.d(TAG, "initFirstStartTab( 3 )");
                prefix = "freeuser_firsttab_rate";
                firstTab = pickFirstTab(prefix);
            }
        }
        // The playground is never the starting tab while a coming-soon banner exists.
        if (firstTab == MainTabController.TAB_PLAYGROUND && DataManager.getInstance().comingSoonBanner != null) {
            firstTab = MainTabController.TAB_STORE;
        }
    }

    /**
     * Consumes ScreenMetrics.pendingCouponParams: the queued step reads and clears it, so the same
     * request launches once. The my album tab is selected right away, and again on close when a
     * coupon item was added.
     */
    private void showCoupon() {
        if (ScreenMetrics.pendingCouponParams == null) {
            return;
        }
        queueDialog(new Runnable() {
            @Override
            public void run() {
                final CouponRequestParams params = ScreenMetrics.pendingCouponParams;
                ScreenMetrics.pendingCouponParams = null;

                params.setListener(new CouponWebListener() {

                    // Set when onCouponInfo matches a store item, so onClose knows to reselect my
                    // album.
                    boolean couponAdded = false;

                    @Override
                    public void onClose() {
                        if (couponAdded) {
                            EventBus.getDefault().post(new MainTabController.TabSelectEvent(MainActivity.this, MainTabController.TAB_MYALBUM));
                        }
                        dialogShowing = false;
                        runNextPending();
                    }

                    @Override
                    public boolean onCouponError(SSCouponWebView view, String errCode, String message) {
                        return false;
                    }

                    @Override
                    public boolean onCouponInfo(SSCouponWebView view, CouponManager.Coupon coupon, String token) {
                        // coupon.itemId has to be numeric; otherwise parseInt throws out of this
                        // callback.
                        int itemId = Integer.parseInt(coupon.itemId);
                        StoreItem item = DataManager.getInstance().findItemById(itemId);
                        if (item != null) {
                            Logger.d(TAG, "added coupongift " + item.bookId);
                            // Hands the matched item to the bus as a purchase event.
                            EventBus.getDefault().post(new RowEvents.PurchaseEvent(item));
                            couponAdded = true;
                        } else {
                            Log.e(TAG, "Error! Invalid Store Item id");
                        }
                        return false;
                    }
                });
                CouponManager.launch(MainActivity.this, params);
                dialogShowing = true;
            }
        });
        EventBus.getDefault().post(new MainTabController.TabSelectEvent(this, MainTabController.TAB_MYALBUM));
    }

    private void showReviewDialog() {
        // The review is marked when queued rather than when shown.
        if (DataManager.getInstance().shouldShowReview()) {
            DataManager.getInstance().markReviewed();
            queueDialog(
                    new Runnable() {
                        @Override
                        public void run() {
                            WebLogger.getInstance().logEvent("show_review_dlg");
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder
                                    .setTitle("")
                                    .setMessage(R.string.review_dlg_msg)
                                    .setPositiveButton(R.string.review_dlg_rate, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            WebLogger.getInstance().logEvent("show_review_dlg_yes");
                                            // Rating opens the store; Later and Back use the
                                            // shared listeners.
                                            PatchManager.getInstance().openAppStore();
                                            dialogShowing = false;
                                        }
                                    })
                                    .setNegativeButton(R.string.review_dlg_later, confirmListener)
                                    .setOnCancelListener(cancelListener);
                            builder.create().show();
                            dialogShowing = true;
                        }
                    }
            );
        }
    }

    /**
     * Adds gifts from ShareGiftManager's second source; when any are added, it rebuilds the bought
     * ids, queues a notice dialog and makes my album the first tab, replacing the earlier choice.
     */
    private void showGiftPaid() {
        if (!ShareGiftManager.addKakaoGifts(this)) {
            return;
        }

        DataManager.getInstance().rebuildBoughtIds();

        queueDialog(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("카톡 선물이 지급되었습니다.")
                        .setPositiveButton(R.string.confirm, confirmListener)
                        .setOnCancelListener(cancelListener)
                        .show();
                dialogShowing = true;
            }
        });
        firstTab = MainTabController.TAB_MYALBUM;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the pointer with id 0 is passed on; an event whose acting pointer has another id is
        // consumed, so a second finger never reaches the views. Any exception while dispatching is
        // logged and the event counted as handled.
        try {
            int pointerId = ev.getPointerId(ev.getActionIndex());
            if (pointerId != 0) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            Logger.e(TAG, "", ex);
            return true;
        }
    }

    /**
     * Store items are registered before the purchase listener and activity are handed to
     * PurchaseManager.
     */
    private void initPurchaseFlow() {
        DataManager.getInstance().registerStoreItems();
        PurchaseManager.getInstance().setListener(new RowEvents.PurchaseChangeListener(this, RowEvents.getInstance()));
        PurchaseManager.getInstance().setActivity(this);
    }

    /**
     * Set when Back or Menu is handled and cleared on key up, so auto-repeated key-down events
     * while the key is held go to default handling instead of acting again.
     */
    private boolean keyHandled = false;
    /**
     * True for 3 seconds after a first Back press; a second Back within that window exits.
     */
    private boolean backPressed = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyHandled) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open menu is closed first; Back counts toward exit only while the menu is shut.
            if (optionMenuView.isMenuOpen()) {
                toggleMenu(false);
            } else {
                if (backPressed) {
                    // Exit releases the music player, sends the task back, finishes and kills the
                    // process.
                    BgmPlayer.getInstance().release();
                    moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    backPressed = true;
                    Prefs.showToast(getResources().getString(R.string.exit_program));
                    int duration = 3000;
                    // The tick interval equals the duration, so only onFinish matters; it resets
                    // backPressed after 3000 ms.
                    new CountDownTimer(duration, duration) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            backPressed = false;
                        }
                    }.start();
                }
            }
            keyHandled = true;
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu(!optionMenuView.isMenuOpen());
            keyHandled = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyHandled = false;
        return super.onKeyUp(keyCode, event);
    }

    // When the app receives a new Intent while it's already running
    @Override
    public void onNewIntent(Intent intent) {
        // Handles two link forms. Outside song mode, or when the scheme is not the unified scheme,
        // the URI must match main/store/preview with item_id; in song mode with the unified
        // scheme, mode=songstore with item picks the item. A found item opens
        // PackagePreviewActivity.
        Logger.i(TAG, "onNewIntent()");
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String unifiedScheme = getString(R.string.url_scheme_unified);

        if (BookConfig.currentMode != BookConfig.BookMode.SongMode || !unifiedScheme.equals(uri.getScheme())) {
            int code = uriMatcher.match(uri);
            switch (code) {
                case PREVIEW_URI_CODE:
                    String targetId = uri.getQueryParameter("item_id");
                    // A missing or non-numeric item_id opens nothing.
                    try {
                        int id = Integer.parseInt(targetId);
                        StoreItem storeItem = DataManager.getInstance().findItemById(id);
                        if (storeItem != null) {
                            // 2 is the tab index onResume selects after returning from the
                            // preview.
                            pendingPreviewId = 2;
                            PackagePreviewActivity.launch(this, storeItem.bookId);
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "", ex);
                    }
                    break;
                case NONE_CODE:
                    break;
                default:
                    break;
            }
        } else {
            // 이벤트 푸쉬 처리
            // uri   =   scheme:host?key1=value1&key2=value2&key3=value3
            String modeKey  =   "mode";
            String itemKey  =   "item";
            String openMode =   uri.getQueryParameter(modeKey);
            if("songstore".equals(openMode)){
                try {
                    // A missing item value also lands in the catch, because parseInt(null) throws
                    // NumberFormatException.
                    String id = uri.getQueryParameter(itemKey);
                    StoreItem item = DataManager.getInstance().findItemById(Integer.parseInt(id));
                    if (item != null) {
                        pendingPreviewId = 2;
                        PackagePreviewActivity.launch(this, item.bookId);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                }
            }
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Restarts album downloads after resume: stops any current item, then after 500 ms enables
     * downloading and queues the next item only when nothing is current and a download is pending.
     * Nothing happens when ScreenMetrics.pendingLoadEnabled is false.
     */
    public void loadPendingItem() {
        Prefs.getNetworkType();

        if(!ScreenMetrics.pendingLoadEnabled) {
            return;
        }

        AlbumItem posted = ServiceLauncher.getInstance().getCurrentItem();
        if (posted != null) {
            ServiceLauncher.getInstance().stopItem(posted);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ServiceLauncher.getInstance().setDownloadEnabled(true);
                if (ServiceLauncher.getInstance().getCurrentItem() == null
                        && ServiceLauncher.getInstance().isDownloadPending()) {
                    AlbumItem toLoad = ServiceLauncher.getInstance().getNextItem();
                    // The toast appears only when ServiceLauncher accepts the item.
                    if (ServiceLauncher.getInstance().queueItem(toLoad)) {
                        Prefs.showToast(R.string.download_data);
                    }
                }
            }
        }, 500);
    }

    /**
     * Stops the current album item; onPause calls it when leaving from the my album tab.
     */
    public void savePendingItem() {
        AlbumItem posted = ServiceLauncher.getInstance().getCurrentItem();
        if (posted != null) {
            ServiceLauncher.getInstance().stopItem(posted);
        }
    }

    /**
     * Scrolls the list to the top before the option menu opens or closes.
     */
    public void toggleMenu(boolean toggle) {
        recyclerView.getLayoutManager().scrollToPosition(0);
        optionMenuView.toggleMenu(toggle);
    }

    /**
     * For callbacks that end a dialog outside the shared listeners, such as the OK area and the
     * recommend events.
     */
    public void resumePending() {
        dialogShowing = false;
        runNextPending();
    }

    /**
     * True while a queued dialog is on screen; runNextPending does nothing while it is set, and
     * whoever sets it must clear it on close.
     */
    private boolean dialogShowing = false;

    /**
     * Only appends; nothing shows until runNextPending is called.
     */
    protected synchronized void queueDialog(Runnable runnable) {
        pendingActions.add(runnable);
    }

    /**
     * Runs at most one step per call and only while no dialog is showing. The step runs under the
     * lock, and steps that show nothing call runNextPending again on the same thread, which Java's
     * reentrant monitors allow.
     */
    protected synchronized void runNextPending() {
        if (pendingActions.isEmpty()) {
            return;
        }
        if (dialogShowing) {
            return;
        }
        Runnable runnable = pendingActions.remove(0);
        runnable.run();
    }

    /**
     * Restores purchases from the market. Silent mode shows the ready-to-start text and stays on
     * the current tab; otherwise the store tab opens with the check-history text. Once a result
     * arrives, both tab flags are set, the last tab is reselected and the queue advances.
     */
    public void restorePurchases(final boolean silent) {
        int checkStatus = silent
                ? R.string.info_ready_to_start
                : R.string.ssiap_check_bought_history;
        if (!silent) {
            tabController.showTab(MainActivity.this, MainTabController.TAB_STORE);
        }

        PurchaseManager.UiStrings.checkHistoryMessage = getString(checkStatus);
        SessionState.getInstance().setLevel(1);
        PurchaseManager.getInstance().restoreAllFromMarket(new PurchaseManager.PurchaseListener() {
            // Picks the summary text for a non-silent successful restore.
            private String buildRestoreMessage(Set<String> history) {
                // No restored codes gives the no-history message.
                if (history == null || history.size() == 0) {
                    return getString(R.string.restore_all_success_but_nohistory);
                }
                DataManager manager = DataManager.getInstance();
                for (String itemCode : history) {
                    // Codes without a store item are skipped; the first item with a song below its
                    // counter gives the success message, and if none qualifies the no-history
                    // message is used.
                    StoreItem item = manager.findItemByCode(itemCode);
                    if (item == null) {
                        continue;
                    }
                    // an item counts as restored when one of its songs has not reached the counter
                    boolean notReached = false;
                    ArrayList<Integer> bundleIds = item.includedBookIds;
                    int size = bundleIds.size();
                    for (int i = 0; i < size; i++) {
                        if (!manager.isCounterReached(manager.findSong(bundleIds.get(i)))) {
                            notReached = true;
                            break;
                        }
                    }
                    if (!notReached) {
                        for (int bundleId : item.includedBookIds) {
                            if (!manager.isCounterReached(manager.findSong(bundleId))) {
                                notReached = true;
                                break;
                            }
                        }
                    }
                    if (notReached) {
                        return getString(R.string.restore_all_success);
                    }
                }
                return getString(R.string.restore_all_success_but_nohistory);
            }

            @Override
            public boolean onPurchaseResult(final PurchaseManager.StoreResult result) {
                // Closing step for the silent paths and the confirm dialog: closes the purchase
                // UI, flags both tabs, reselects the last tab and advances the queue.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        PurchaseManager.getInstance().closeUi();
                        SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
                        SessionState.getInstance().setFlag(MainTabController.TAB_STORE);
                        EventBus.getDefault().post(new MainTabController.TabSelectEvent(MainActivity.this, SessionState.getInstance().getLastIndex()));
                        runNextPending();
                    }
                };
                // On failure, silent mode posts the closing step and returns false; otherwise the
                // same steps run inline without closeUi and true is returned.
                if (result != PurchaseManager.StoreResult.SUCCESS
                        && result != PurchaseManager.StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    if (silent) {
                        // runOnUiThread puts the UI and queue work on the main thread whichever
                        // thread delivers the result.
                        runOnUiThread(runnable);
                        return false;
                    }
                    SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
                    SessionState.getInstance().setFlag(MainTabController.TAB_STORE);
                    EventBus.getDefault().post(new MainTabController.TabSelectEvent(MainActivity.this, SessionState.getInstance().getLastIndex()));
                    runNextPending();
                    return true;
                }
                if (silent) {
                    runOnUiThread(runnable);
                    return false;
                }
                // A non-silent success shows the summary, and the closing step runs from its
                // confirm dialog.
                PurchaseManager.getInstance().showConfirmDialog(
                        buildRestoreMessage(PurchaseManager.getInstance().getRestoredItemIds()), runnable);
                return false;
            }
        });
    }

    /**
     * Queues the ready gift dialog and makes my album the first tab; onCreate calls it before
     * initFirstStartTab, so that choice stands. When shown it also switches the tab controller to
     * tab 0, which exists by then because queued steps run from onResume.
     */
    void showDefaultGift() {
        if (GiftDialog.hasReadyGift()) {
            firstTab = MainTabController.TAB_MYALBUM;
            queueDialog(new Runnable() {
                @Override
                public void run() {
                    final GiftDialog dialog = new GiftDialog(MainActivity.this);
                    dialog.setOnDismissListener(giftDismissListener);
                    dialog.show();
                    dialogShowing = true;

                    SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
                    tabController.showTab(dialog.getContext(), 0);
                }
            });
        }
    }

    /**
     * For language codes other than zh and ja the queue just advances. For zh and ja, if any gift
     * in DataManager is still unreceived, a follow-up message is shown and holds dialogShowing
     * until it closes; otherwise the queue advances.
     */
    private DialogInterface.OnDismissListener giftDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
            if(!BookConfig.pendingUrl.equals("zh") && !BookConfig.pendingUrl.equals("ja")) {
                runNextPending();
            } else {
                boolean allReceived = true;
                for (GiftItem item : DataManager.getInstance().gifts) {
                    if (!item.isReceived()) {
                        allReceived = false;
                        break;
                    }
                }
                if (!allReceived) {
                    // Its button only closes it; the dismiss listener moves the queue on once.
                    AlertDialog popup = new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.more_gift_tomorrow))
                            .setPositiveButton(getString(R.string.more_gift_tomorrow_yes), null)
                            .create();
                    popup.setOnDismissListener(dismissListener);
                    popup.show();
                    dialogShowing = true;
                } else {
                    runNextPending();
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the display mode when the configuration changes.
        Prefs.applyDisplayMode(getApplication());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Prefs.hideSystemUi(getWindow().getDecorView());
    }

    /**
     * Builds the screen in order: data reload after a restore, layout, startup checks, bus
     * registration, gift and coupon steps, first tab choice, list and tab controller, music, local
     * pushes, scroll button, menu and ad popup. Nothing queued here shows until onResume calls
     * runNextPending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation from saved state the process may have lost its in-memory data, so
        // defaults and the album store are rebuilt first.
        if (savedInstanceState != null) {
            // reload data when the activity is recreated from a saved state
            DataManager.getInstance().reloadDefault();

            MyAlbumStore.init(getApplicationContext(), DataManager.getInstance().getBoughtIdsSorted());
        }

        setContentView(R.layout.activity_main);

        Prefs.applyDisplayMode(getApplication());
        // Each check queues its dialog in call order, so a network warning comes before the
        // storage warning and the update notice.
        checkNetwork();
        checkExternalStorage();
        initPurchaseFlow();
        checkNotice();

        EventBus eventBus = EventBus.getDefault();

        AlbumPlayer albumPlayer = AlbumPlayer.getInstance();
        RowEvents rowEvents = RowEvents.getInstance();
        PlaygroundEventSubscriber subscriber = PlaygroundEventSubscriber.getInstance();

        // The three singletons outlive any one activity; isRegistered avoids the exception
        // EventBus throws when a subscriber registers twice.
        if (!eventBus.isRegistered(albumPlayer)) {
            eventBus.register(albumPlayer);
        }

        if (!eventBus.isRegistered(rowEvents)) {
            eventBus.register(rowEvents);
        }

        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }

        // The activity itself is registered on every create, because each new instance is a
        // different subscriber; onDestroy unregisters it.
        eventBus.register(this);

        if (!BookConfig.purchaseEnabled) {
            initPurchases();
        }

        // In force mode firstTab is set to the my album tab before initFirstStartTab runs, which
        // then leaves it unchanged.
        if (ScreenMetrics.forceFirstTab && firstTab == -1) {
            firstTab = MainTabController.TAB_MYALBUM;
        }

        // Gift steps may set firstTab to my album: showDefaultGift before the tab choice,
        // showGiftPaid and showGiftDialog after it, overriding that choice.
        showDefaultGift();
        initFirstStartTab();

        showGiftPaid();
        showGiftDialog(true);
        showCoupon();

        // With firstTab already holding a tab, this call returns without changing it, so the gift
        // and coupon choices stay.
        initFirstStartTab();

        recyclerView = findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        adapter = new ItemAdapter();
        // The tab controller fills the shared adapter; its click listener opens the option menu.
        tabController = new MainTabController(adapter, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu(true);
            }
        });
        tabController.showTab(this, firstTab);

        // With no item animator, tab switches replace rows without animating.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        BgmPlayer.getInstance().play(this);

        //푸쉬알림 생성
        DataManager.getInstance().scheduleLocalPushes();
        if(BookConfig.pendingUrl.equals("zh")) {
            MonthlyAlarmScheduler.scheduleMonthlyAlarms(this);
        }

        // scrollToTopView is assigned before setupScrollTop registers the callback that reads it.
        scrollToTopView = findViewById(R.id.iv_scroll_to_top);
        setupScrollTop(adapter);

        // optionMenuView has to be set before any key press, since onKeyDown and toggleMenu use
        // it.
        optionMenuView = findViewById(R.id.rl_menu_panel);
        findViewById(R.id.iv_btn_menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu(false);
            }
        });
        optionMenuView.bindActivity(this);

        // The ad popup is queued last, after the gift, coupon and notice steps from this method.
        showAdPopup();

        ViewScaler.scaleView(ScreenMetrics.viewScale, optionMenuView, true);
    }

    /**
     * Receives PermissionRequester events from the bus and runs the request against this activity.
     */
    @Subscribe
    public void onEvent(final PermissionRequester requester) {
        requester.request(this);
    }
}
