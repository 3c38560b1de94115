/*
 * Startup screen that shows the themed cover and version text, syncs content, and then hands off
 * to the main screen. onResume starts the sequence once per instance: it may first prefetch assets
 * behind a progress dialog, then startSync sets listeners on the shared PatchManager and restarts
 * it. The diff listener queues image and file downloads from the new catalog JSON. The completion
 * listener reloads data, copies bundled raw files and has BookListLoader query store prices.
 * Either the price result or a 5-second timeout then opens MainActivity. A static Handler created
 * in onCreate runs these steps on the main thread.
 */
package kr.co.sysavan.bodlebookiap;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLogger;

public class CoverActivity extends TransitionActivity {
    /**
     * Guards onResume so the sync sequence starts only on the first resume of this instance, not
     * after returning from a dialog or another screen.
     */
    boolean started = false;
    /**
     * Shared by all instances and by the static BookListLoader for its timeout. It is created once
     * in onCreate, so it posts to the main looper.
     */
    static Handler handler;

    /**
     * Copies each section's bundled raw resource to its external file path when the section exists
     * in the data and the file is not there yet, then reloads songs. count indexes the parallel
     * arrays sectionCounts and tags, so it is incremented on every path, skips included, to stay
     * aligned with sectionIds. For example, if the second id is not found, the third id still
     * reads index 2.
     */
    private void copyRawResources() {
        if (BookConfig.sectionIds == null || BookConfig.sectionIds.length <= 0) {
            return ;
        }

        int count = 0;

        for (int sid: BookConfig.sectionIds) {
            if (DataManager.getInstance().findItemById(sid) == null) {
                ++count;
                continue;
            }

            // The value from sectionCounts is used directly as the raw resource id to open.
            int resId = BookConfig.sectionCounts[count];
            String tag = BookConfig.tags[count];
            String extFilename = FileHelper.getInstance().getExternalPath(BookConfig.language, tag);
            // An existing external copy is kept, so files already on disk are not overwritten.
            if (FileHelper.getInstance().existsExternal(BookConfig.language, tag)) {
                ++count;
                continue;
            }

            try {
                InputStream inputStream = getResources().openRawResource(resId);
                OutputStream outputStream = new FileOutputStream(extFilename);
                // The copy streams in 10 KB chunks until read returns -1 at the end of the
                // resource.
                byte[] buffer = new byte[10240];

                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();

            } catch (IOException e) {
            }

            ++count;
        }

        // Runs after the loop whether or not any file was copied.
        DataManager.getInstance().loadSongs();
    }

    private void startDownloads() {
        // Buffered web logs are sent only once PatchManager has version info.
        if (PatchManager.getInstance().getVersionInfo() == null) {
            return ;
        }

        WebLogger.getInstance().sendLogsToServer();
    }

    /**
     * Queues one image download from a catalog element, checking three shapes in order: image with
     * image_checksum, tab_image with tab_image_checksum, or plain url with checksum. The plain
     * shape counts only when size is above zero, so {url, checksum, size: 0} is skipped while
     * {image, image_checksum} is added regardless of size. The local key comes from
     * DataManager.relativeKey of the URL. A plain element without url or checksum throws, and the
     * error is only logged, so one bad element does not stop the caller's loop.
     */
    private static void addDownloadElement(PatchManager.DiffList diffList, JSONObject jsonObject) {
        if (jsonObject == null) {
            return ;
        }
        if (diffList == null) {
            return ;
        }

        try {
            boolean imageElement = false;
            String url = null;
            String checksum = null;

            if (jsonObject.has("image") && jsonObject.has("image_checksum")) {
                url = jsonObject.getString("image");
                checksum = jsonObject.getString("image_checksum");
                imageElement = true;
            } else if (jsonObject.has("tab_image") && jsonObject.has("tab_image_checksum")) {
                url = jsonObject.getString("tab_image");
                checksum = jsonObject.getString("tab_image_checksum");
                imageElement = true;
            } else {
                url = jsonObject.getString("url");
                checksum = jsonObject.getString("checksum");
                if (jsonObject.optLong("size", 0) > 0) {
                    imageElement = true;
                }
            }

            if (!imageElement) {
                return ;
            }
            if (url == null) {
                return ;
            }
            if (checksum == null) {
                return ;
            }

            diffList.addDownloadFile(url, checksum, DataManager.relativeKey(url), true);

        } catch (Exception e) {
            Logger.error("CoverActivity", "addDownloadElement", e);
        }
    }

    /**
     * Maps the saved ui_theme, defaulting to BookConfig.playMode, to a theme index: carol is 2,
     * halloween is 1, and any other value is 0.
     */
    private void applyUiTheme() {
        String theme = Prefs.getString("ui_theme", BookConfig.playMode);
        int themeId = 0;
        switch (theme) {
        case "carol":
            themeId = 2;
            break ;
        case "halloween":
            themeId = 1;
            break ;
        }

        ThemeResources.getInstance().setTheme(themeId);
    }

    /**
     * Does nothing if the activity is already finishing. Otherwise it posts the switch to
     * MainActivity to the handler, and the posted step detaches this activity and its update
     * listener from the shared PatchManager before calling finish.
     */
    private void openMainActivity() {
        if (isFinishing()) {
            return ;
        }

        handler.post(new Runnable() {
            public void run() {
                if (BookConfig.currentMode == BookConfig.BookMode.SongMode) {
                }

                Prefs.applyDisplayMode(getApplication());
                Intent intent = new Intent(CoverActivity.this, MainActivity.class);
                startActivity(intent);
                PatchManager.getInstance().setActivity(null);
                PatchManager.getInstance().setUpdateNeededListener(null);
                finish();
            }

        });
    }

    /**
     * Request code checked in onRequestPermissionsResult to recognise the phone permission
     * request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private boolean hasPhonePermissions() {
        // Runtime permission checks exist only from Android 6.0 (M); earlier versions grant
        // permissions at install time, so true is returned.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }

        String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS,
        };

        int phoneStateResult = androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[0]);
        int receiveSmsResult = androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[1]);

        // Both phone state and SMS receive must be granted.
        return phoneStateResult == PackageManager.PERMISSION_GRANTED &&
                receiveSmsResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects store items that have product ids, asks PurchaseManager for their details and
     * writes the display prices back into those items, then opens the main screen. The static
     * loading flag keeps the completion listener from starting a second loader while a query is
     * pending. Clearing activity after the first open makes whichever of the result callback and
     * the 5-second timeout comes second do nothing.
     */
    private static class BookListLoader implements PurchaseManager.ProductDetailsListener {
        private static boolean loading;
        private CoverActivity activity;
        private List<StoreItem> books = new LinkedList<>();
        private List<String> productIds = new LinkedList<>();

        public BookListLoader(CoverActivity activity) {
            this.activity = activity;
        }

        /**
         * Skips items whose itemState is 2 and items with an empty product id, keeping books and
         * productIds in the same order. It returns this so requestPrices can be chained.
         */
        public BookListLoader collectBooks() {
            for (StoreItem item : DataManager.getInstance().getItems()) {
                if (item.itemState == 2) {
                    continue;
                }
                if (TextUtils.isEmpty(DataManager.productId(item))) {
                    continue;
                }
                books.add(item);
                productIds.add(DataManager.productId(item));
            }
            return this;
        }

        @Override
        public void onResult(boolean requested, Map<String, PurchaseManager.ProductDetails> details) {
            if (details != null) {
                for (StoreItem item : books) {
                    PurchaseManager.ProductDetails detail = details.get(DataManager.productId(item));
                    if (detail == null) {
                        continue;
                    }
                    item.price = detail.displayPrice;
                }
            }

            if (activity != null) {
                activity.openMainActivity();
                activity = null;
            }
            loading = false;
        }

        /**
         * Sets loading before the query so the completion listener won't start another loader. The
         * delayed runnable opens the main screen after 5000 ms if no result has come; it does not
         * reset loading.
         */
        public void requestPrices() {
            loading = true;
            PurchaseManager.getInstance().queryItemDetails(activity, productIds, this);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (activity != null) {
                        activity.openMainActivity();
                        activity = null;
                    }
                }

            }, 5000);
        }
    }

    /**
     * Deletes each file directly inside the language's external directory when that path is a
     * readable directory. File.delete does not recurse, so a subdirectory goes only if it is
     * empty.
     */
    private void clearCache() {
        File dir = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, ""));
        if (!dir.canRead() || !dir.isDirectory()) {
            return ;
        }

        File files[] = dir.listFiles();
        for (File f: files) {
            f.delete();
        }
    }

    /**
     * Tells the user, in Korean, that the next system prompt is needed to restore purchases. On
     * confirm it requests phone state and SMS receive permissions, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void showPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder
            .setMessage("구매내역 복원을 위해 다음 안내창에서 '허락'을 선택해주세요.")
            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    androidx.core.app.ActivityCompat.requestPermissions(CoverActivity.this,
                            new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS },
                            PERMISSION_REQUEST_CODE);
                }
            })
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        // Other request codes are ignored. An empty grantResults array passes the loop and goes on
        // to load prices.
        switch (requestCode) {
        case PERMISSION_REQUEST_CODE:
            for (int g: grantResults) {
                // Any denied permission skips the price request and opens the main screen.
                if (g != PackageManager.PERMISSION_GRANTED) {
                    openMainActivity();
                    return ;
                }
            }
            // Every permission was granted, so prices are loaded, and loading them then opens the
            // main screen.
            new BookListLoader(this).collectBooks().requestPrices();
            break ;
        }
    }

    /**
     * Registers the diff, completion and update-needed listeners on the shared PatchManager, then
     * restarts it with a progress dialog but no start popup. The listeners are set before restart
     * so this run's callbacks reach them.
     */
    private void startSync() {
        PatchManager patchManager = PatchManager.getInstance();
        patchManager.setActivity(this);
        patchManager.setShowProgressDialog(true);
        patchManager.setDiffListener(new PatchManager.ListDiffHandler() {

            // Walks the new catalog JSON and queues downloads for store images, preview elements,
            // gift book images, playground banners, categories and apps, config files and
            // recommendation images. A JSONException stops the walk partway and is only logged.
            // True is returned either way.
            @Override
            public Boolean onListDiffResult(
                String jsonNew,
                String jsonCur,
                PatchManager.DiffList diffList) {
                try {
                    JSONObject jsonNewObj = new JSONObject(jsonNew);
                    // Slots for up to three gift books, indexed by the giftdownload value minus
                    // one; a 0 slot holds no gift.
                    int giftBookIds[] = new int[]{0, 0, 0};

                    // The store list and the tale store list are handled alike, and a missing list
                    // is skipped.
                    for (JSONArray array: new JSONArray[]{
                            jsonNewObj.optJSONArray("store_list"),
                            jsonNewObj.optJSONArray("tale_store_list"),
                    }) {
                        if (array == null) {
                            continue;
                        }

                        int len = array.length();

                        for (int i = 0; i < len; ++i) {
                            JSONObject jItem = array.getJSONObject(i);
                            // store_img is required: getJSONObject throws when an item lacks it,
                            // which ends the whole walk.
                            JSONObject jStoreImg = jItem.getJSONObject("store_img");

                            addDownloadElement(diffList, jStoreImg);

                            JSONArray jPreviewElements = jItem.optJSONArray("preview_elements");
                            if (jPreviewElements != null) {
                                for (int j = 0; j < jPreviewElements.length(); ++j) {
                                    JSONObject jPreviewElement = jPreviewElements.getJSONObject(j);

                                    addDownloadElement(diffList, jPreviewElement);
                                }
                            }

                            // For example, giftdownload 2 with include_book_ids [57, 60] sets
                            // giftBookIds[1] = 57; only the first included id is used.
                            int downloadCount = jItem.optInt("giftdownload", 0);
                            if (downloadCount > 0) {
                                JSONArray includeBookIds = jItem.optJSONArray("include_book_ids");

                                if (includeBookIds != null) {
                                    giftBookIds[downloadCount - 1] = includeBookIds.getInt(0);
                                }
                            }
                        }
                    }

                    // Must come after the store loop, which fills giftBookIds.
                    addBookImages(jsonNewObj, giftBookIds, diffList);

                    // The playground section is optional, but getJSONArray on row_list and
                    // app_list throws when a category or a row lacks them.
                    JSONObject jsonPlayground = jsonNewObj.optJSONObject("playground");
                    if (jsonPlayground != null) {
                        JSONArray jsonBannerList = jsonPlayground.optJSONArray("banner_list");
                        if (jsonBannerList != null) {
                            for (int i = 0; i < jsonBannerList.length(); ++i) {
                                addDownloadElement(diffList, jsonBannerList.optJSONObject(i));
                            }
                        }

                        JSONArray jsonCategoryList = jsonPlayground.optJSONArray("category_list");
                        if (jsonCategoryList != null) {
                            for (int i = 0; i < jsonCategoryList.length(); ++i) {
                                JSONObject jsonCategory = jsonCategoryList.getJSONObject(i);
                                if (jsonCategory != null) {
                                    addDownloadElement(diffList, jsonCategory);
                                    JSONArray jsonRowList = jsonCategory.getJSONArray("row_list");
                                    if (jsonRowList != null) {
                                        for (int j = 0; j < jsonRowList.length(); ++j) {
                                            JSONArray jsonAppList = jsonRowList.getJSONObject(j).getJSONArray("app_list");

                                            if (jsonAppList != null) {
                                                for (int k = 0; k < jsonAppList.length(); ++k) {
                                                    addDownloadElement(diffList, jsonAppList.getJSONObject(k));
                                                }
                                            }
                                        }
                                    }
                                }
                                addDownloadElement(diffList, jsonCategoryList.optJSONObject(i));
                            }
                        }
                    }

                    // Config entries of type file are downloaded to their own localPath rather
                    // than to a key derived from the URL.
                    JSONArray jsonConfig = jsonNewObj.optJSONArray("config");
                    if (jsonConfig != null) {
                        ConfigMap configMap = new ConfigMap();
                        configMap.load(jsonConfig);

                        for (String key: configMap.getKeysByType("file")) {
                            DataModels.DownloadItem downloadItem = configMap.getFile(key);
                            if (downloadItem == null) {
                                continue;
                            }
                            diffList.addDownloadFile(downloadItem.url, downloadItem.checksum,
                                    downloadItem.localPath, true);
                        }
                    }

                    // Each recommendation needs an image with url and checksum; notify_image is
                    // optional.
                    JSONArray recommend = jsonNewObj.optJSONArray("recommend");
                    if (recommend != null) {
                        for (int i = 0; i < recommend.length(); ++i) {
                            JSONObject recommendItem = recommend.getJSONObject(i);

                            final JSONObject image = recommendItem.getJSONObject("image");
                            final JSONObject notifyImage = recommendItem.optJSONObject("notify_image");

                            diffList.addDownloadFile(
                                image.getString("url"),
                                image.getString("checksum"),
                                DataManager.relativeKey(image.getString("url")),
                                true);

                            if (notifyImage != null) {
                                diffList.addDownloadFile(
                                    notifyImage.getString("url"),
                                    notifyImage.getString("checksum"),
                                    DataManager.relativeKey(notifyImage.getString("url")),
                                    true);
                            }
                        }
                    }

                } catch (JSONException e) {
                    Logger.log("sspatcher", e.toString());
                }

                return true;
            }

            // Queues book_img for each song or tale whose book_id matches a gift slot.
            // addDownloadElement is called once per matching slot.
            private void addBookImages(JSONObject jsonNewObj, int[] giftBookIds, PatchManager.DiffList diffList) throws JSONException {
                for (JSONArray jsonArray: new JSONArray[] {
                        jsonNewObj.optJSONArray("song_list"),
                        jsonNewObj.optJSONArray("tale_list"),
                }) {
                    if (jsonArray != null) {
                        for (int i = 0, l = jsonArray.length(); i < l; ++i) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            int bookId = item.getInt("book_id");
                            for (int j = 0; j < giftBookIds.length; ++j) {
                                if (bookId == giftBookIds[j]) {
                                    addDownloadElement(diffList, item.getJSONObject("book_img"));
                                }
                            }
                        }
                    }
                }
            }

        });
        patchManager.setCompleteListener(new PatchManager.CompleteListener() {

            // Runs when the sync finishes. It detaches its own listeners, reloads data and the
            // album store with the bought ids, and saves the server's ui_theme for the next
            // applyUiTheme. Then it copies bundled files and sends logs. Price loading starts only
            // if no loader is pending. On the SKT store, missing phone permissions first show the
            // explanation dialog, and the flow continues in onRequestPermissionsResult.
            @Override
            public void onComplete() {
                PatchManager.getInstance().setCompleteListener(null);
                PatchManager.getInstance().setDiffListener(null);

                DataManager dm = DataManager.getInstance();
                dm.reload(true);
                MyAlbumStore.init(getApplicationContext(), dm.getBoughtIdsSorted());

                Prefs.setString("ui_theme", dm.getConfig().getStringOrDefault("ui_theme", BookConfig.playMode));

                copyRawResources();
                startDownloads();

                if (!BookListLoader.loading) {
                    if (BookConfig.purchaseInfo == PurchaseManager.StoreType.SKTStore) {
                        if (!hasPhonePermissions()) {
                            showPermissionDialog();
                            return ;
                        }
                    }
                    (new BookListLoader(CoverActivity.this)).collectBooks().requestPrices();
                }
            }

        });
        patchManager.setUpdateNeededListener(new PatchManager.UpdateRequestListener() {

            // When an update is needed, the cached external files for the language are deleted.
            @Override
            public void onUpdateRequest() {
                clearCache();
            }

        });
        patchManager.setShowPopupOnStart(false);
        patchManager.restart();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_view);
        AnalyticsLogger.getInstance().logScreenView("Cover");

        // Created only on the first cover screen and reused by later instances.
        if (handler == null) {
            handler = new Handler();
        }

        // The theme is chosen before the cover image is loaded, so the image comes from the
        // selected theme.
        applyUiTheme();
        ThemeResources.getInstance().loadCoverImage((ImageView) findViewById(R.id.iv_cover));

        TextView tvVersion =  findViewById(R.id.tv_version);
        try {
            // Shows the store type name and BookConfig.scale. Any failure, such as a null
            // purchaseInfo, is rethrown as IllegalStateException and stops startup.
            tvVersion.setText(BookConfig.purchaseInfo.name() + " v" + BookConfig.scale);
        } catch (Exception e) {
            throw new IllegalStateException();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // System UI is hidden on every resume, before the one-time guard.
        Prefs.hideSystemUi(getWindow().getDecorView());

        if (started) {
            return ;
        }
        started = true;

        // With predownload, the sequence waits 800 ms, shows a progress dialog that can't be
        // cancelled and prefetches assets. The completion callback posts back to the handler to
        // dismiss the dialog and start the sync; dismissal errors are ignored so the sync still
        // starts.
        if (PredownloadPatcher.shouldPredownload(this)) {
            handler.postDelayed(new Runnable() {

                public void run() {
                    final ProgressDialog progressDialog =
                            ProgressDialog.show(CoverActivity.this, "", getText(R.string.info_ready_to_start), true, false);

                    PredownloadPatcher.prefetchAssets(CoverActivity.this, new Runnable() {

                        @Override
                        public void run() {
                            handler.post(new Runnable() {

                                public void run() {
                                    try {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                    }

                                    startSync();
                                }

                            });
                        }

                    });
                }

            }, 800);

        } else {
            startSync();
        }
    }

}
