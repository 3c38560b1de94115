/*
 * Singleton that turns the latest patched list JSON into store items, songs, gifts, playground
 * banners and categories, and translations, and tracks which book ids the user owns. reload
 * fetches the JSON once, or again when forced, then runs config, songs, store items, gifts, the
 * owned-id rebuild, playground, translations and recommendations in that order. Ownership is
 * stored as a per-book boolean preference, and boughtIds is derived as the union of the included
 * book ids of every bought item, rebuilt after each change. Methods that touch preferences, assets
 * or pushes use the Application given to setApplication, so it must be set before them.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import au.com.bytecode.opencsv.CSVReader;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.gift.GiftItem;
import kr.co.sysavan.bodlebookiap.playground.AppItem;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundSection;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.bodlebookiap.recommend.RecommendCampaignManager;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspush.LocalPushInfo;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	static final String TAG = "DataManager";
	
	static private DataManager instance = null;
	
	private final String playCountKey = "data_play_count";
	
	/**
	 * One item per book id: the first entry seen wins unless a later duplicate has itemState 1,
	 * which replaces it.
	 */
	private Map<Integer, StoreItem> itemsById = new HashMap<Integer, StoreItem>();
	/**
	 * Every parsed store entry in list order, duplicates included; it is never cleared, so store
	 * items load only once per process.
	 */
	private ArrayList<StoreItem> items = new ArrayList<StoreItem>();
	private Map<Integer, AlbumItem> songsById = new HashMap<Integer, AlbumItem>();
	/**
	 * Rows of the paid item table, keyed by the column chosen in loadPaidItemTable.
	 */
	private Map<String, DataModels.StringRecord> paidItems = new HashMap<String, DataModels.StringRecord>();
	/**
	 * Book ids covered by bought items; derived data that rebuildBoughtIds recomputes from items.
	 */
	private Set<Integer> boughtIds = new HashSet<Integer>();
	
	public AppItem comingSoonBanner = null;
	
	// from config
	private ConfigMap config = new ConfigMap();
	public ArrayList<AppItem> banners = new ArrayList<AppItem>();
	public ArrayList<PlaygroundSection> categories = new ArrayList<PlaygroundSection>();
	public HashMap<Integer, DataModels.StringPair> translations = new HashMap<Integer, DataModels.StringPair>();
	public ArrayList<GiftItem> gifts = new ArrayList<GiftItem>();
	/**
	 * first counts bought free items flagged included; second counts bought paid items that are
	 * not gift downloads.
	 */
	public DataModels.IntPair counts = new DataModels.IntPair();
	
	/**
	 * Book ids contained in free items; getPurchasableItems ignores these when checking paid
	 * items.
	 */
	private HashSet<Integer> includedIds = new HashSet<Integer>();
	
	private Application application = null;
	
	/**
	 * Parsed list data kept between calls; reload only replaces it when it is null or the reload
	 * is forced.
	 */
	private JSONObject json = null;
	
	public DataManager() {
	}
	
	/**
	 * Returns the text after the first occurrence of the region plus one separator character, with
	 * slashes turned into underscores. With region "kr", "x/kr/a/b.png" gives index 2, substring
	 * from 5, "a/b.png", then "a_b.png". A key without the region is returned unchanged.
	 */
	static public String relativeKey(String key) {
		String regionStr = BookConfig.region;
		int idx = key.indexOf(regionStr);
		if (idx != -1) {
			String itemKey = key.substring(idx + regionStr.length() + 1).replace("/", "_");
			return itemKey;
		}
		
		return key;
	}

	/**
	 * Writes the same bought_item_<id> key that isItemBought reads, then selects and saves the
	 * item's books in the album store. It does not touch boughtIds, so callers follow it with
	 * rebuildBoughtIds.
	 */
	private void markBought(StoreItem item) {
		Prefs.setBoolean(String.format("bought_item_%d", item.bookId), true);
		item.bought = true;
		MyAlbumStore.selectAll(item.includedBookIds);
		
		MyAlbumStore.save();
	}
	
	/**
	 * Builds region_store_bookId, e.g. "kr_googlemarket_12" for book 12 in the Google store;
	 * findItemByCode matches against this string. Store types other than the four listed throw.
	 */
	static public String productId(StoreItem item) {
		if (item == null)
			return "";
		String store = "";
		
		switch (BookConfig.purchaseInfo) {
		case SKTStore:
			store = "tstore";
			break;
	        
		case AmazonStore:
			store = "amazon";
			break;
			
		case GoogleStoreV3:
			store = "googlemarket";
			break;
			
		case SamsungStore:
			store = "ssapps";
			break;
			
		default:
			throw new IllegalStateException("Not defined");
		}
    	return String.format("%s_%s_%d", BookConfig.region, store, item.bookId);
	}

	static public DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}
	
	/**
	 * Any parse error is only logged, leaving the config as it was.
	 */
	private void applyConfig() {
		if (json == null)
			return;
		
		try {
			JSONArray configList = json.getJSONArray("config");
			
			config.load(configList);
		} catch (Exception e) {
			Logger.error(TAG, "", e);
		}		
	}
	
	private void applyRecommend() {
		if (json == null)
			return;
		RecommendCampaignManager.getInstance().refreshRecommends(json.optJSONArray("recommend") );
	}

	/**
	 * Runs only while items is empty and JSON is present; the list key depends on whether the app
	 * is in song mode.
	 */
	private void loadStoreItems() {
		if (items.size() > 0)
			return;
		
		if (json == null)
			return;
		
		try {
			JSONArray itemList;
			if (BookConfig.currentMode == BookConfig.BookMode.SongMode)
				itemList = json.optJSONArray("store_list" );
			else
				itemList = json.optJSONArray("tale_store_list" );
			
			if (itemList != null){
				int iMax = itemList.length();
				
				for (int i = 0; i < iMax; ++i) {
					JSONObject itemObj = itemList.getJSONObject(i);
					
					StoreItem item = new StoreItem(itemObj);
					
					// An item not flagged bought in the JSON falls back to the stored purchase
					// flag.
					if (item.bought == false)
						item.bought = isItemBought(item.bookId);
					
					if (item.free)
						includedIds.addAll(item.includedBookIds);
					
					items.add(item);
					
					if (!itemsById.containsKey(item.bookId) || item.itemState == 1)
						itemsById.put(item.bookId, item);
					
					// The small tolerance keeps equal versions from disabling the item:
					// condVersion 1.2 with scale 1.2 gives 1.1999 > 1.2, false, while scale 1.1
					// sets state 2. The state is changed after the map decision, on the same
					// object the map holds.
					if (item.condVersion - 0.0001 > BookConfig.scale)
						item.itemState = 2;
				}
			}
			
			ShareGiftManager.resetKakaoGifts(application);
								
			// Counts are recomputed over all items after parsing.
			counts = new DataModels.IntPair();
			
			for (StoreItem item: items) {
				if (item.included && item.free && item.bought) {
					counts.first ++;
				} else if (item.free == false && item.bought && item.giftDownload == 0) {
					counts.second ++;
				}
			}
			
		} catch (JSONException e) {
			Logger.error(TAG, "", e);
		}
	}
	
	public Map<Integer, AlbumItem> getSongs() {
		return songsById;
	}
	
	public synchronized StoreItem findItemByCode(String code) {
		for (StoreItem item: items)
			if (productId(item).equals(code))
				return item;
			
		return null;
	}
	
	public void addBoughtId(int id) {
		boughtIds.add(id);
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public void addBoughtIds(Set<Integer> ids) {
		boughtIds.addAll(ids);
	}

	/**
	 * After marking the item, every unbought item whose books are now all owned is marked too, and
	 * boughtIds is rebuilt again to include them. This is one pass: items unlocked only by that
	 * second batch are not marked here.
	 */
	public void purchase(StoreItem item) {
		// 일단 대상 아이템은 구입한 것으로 처리한다.
		markBought(item);
		
		rebuildBoughtIds();

		ArrayList<StoreItem> ps = getInstance().getPurchasableItems();
		for (StoreItem pitem : ps) {
			markBought(pitem);
		}
		
		rebuildBoughtIds();
	}
	
	/**
	 * A parse failure is ignored; with no JSON nothing else runs, and a failed forced parse keeps
	 * the previous JSON. Store items must load before gifts, which are built from them, and before
	 * boughtIds is rebuilt.
	 */
	public void reload(boolean force) {				
        try {
				PatchManager.getInstance().loadLatestListData();
                if (json == null || force)
                        json = new JSONObject(PatchManager.getInstance().getLatestListData().data);
        } catch (org.json.JSONException e) {
        }   
		
		if (json == null)
			return;
		
		applyConfig();
		
		loadSongs();
		
		loadStoreItems();
		loadGifts();
		rebuildBoughtIds();
		
		loadPlayground();
		
		loadTranslations();
		
		applyRecommend();
	}
	
	/**
	 * True only when the external file exists and its size equals the expected size. A larger file
	 * is deleted and reported false; a smaller one is left in place.
	 */
	public boolean isCounterReached(AlbumItem album) {
		String path = album.data.localPath;
		if (FileHelper.getInstance().existsExternal(BookConfig.language, path)) {
			int fileSize = FileHelper.getInstance().externalFileSize(BookConfig.language, path);
			if (fileSize > album.data.size)
				FileHelper.getInstance().deleteExternalFile(BookConfig.language, path);
			if (fileSize == album.data.size)
				return true;
		}
		return false;
	}
	
	/**
	 * Counts the item's books not yet owned: boughtIds {1,2} and included {2,3,4} give a union of
	 * 4, so 4 - 2 = 2.
	 */
	public int countNewFreeIds(StoreItem item) {
		Set<Integer> nids = new HashSet<Integer>();
		
		nids.addAll(boughtIds);
		nids.addAll(item.includedBookIds);
		
		return nids.size() - boughtIds.size();
	}

	public ConfigMap getConfig() {
		return config;
	}
	
	public synchronized AlbumItem findSong(int id) {
		return songsById.get(id);
	}

	/**
	 * A stored 0 means unset, so the first call records the current time and later calls return
	 * that value.
	 */
	public long getInstalledTime() {
		SharedPreferences prefs = application.getSharedPreferences("infos", Context.MODE_PRIVATE);
		
		long v = prefs.getLong("installedtime", 0);
		if (v == 0) {
			v = System.currentTimeMillis();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("installedtime", v);
			editor.commit();
		}

		return v;
	}
	
	public synchronized StoreItem findItemById(int id) {
		return itemsById.get(id);
	}
	
	/**
	 * True when another bought paid item's book set lies entirely inside s's set; an item with no
	 * included books matches any s.
	 */
	public boolean hasOverlappingFree(StoreItem s) {
		for (StoreItem item: items) {
			if (item.bookId == s.bookId)
				continue;
			if (item.free || !item.bought)
				continue;
			if (s.includedBookIds.containsAll(item.includedBookIds))
				return true;
		}
		
		return false;
	}
	
	static public class Keys {
		static public final String albumAddCount = "album_add_cnt";
	}
	
	public int getPlayCount() {
		return Prefs.getInt(playCountKey, 0);
	}
	
	/**
	 * Counts items whose mark shares a bit with the mask, with itemState 1 and priceState 2; true
	 * only when at least one matches and all of them are bought.
	 */
	public boolean isGroupFullyBought(int catMask) {
		int cnt = 0;
		int boughtCnt = 0;
		for (StoreItem item : items) {
			if ((item.itemMark & catMask) > 0 && item.itemState == 1 && item.priceState == 2) {
				cnt ++;
				if (item.bought)
					boughtCnt ++;
			}
		}
		
		if (cnt >= 1 && cnt == boughtCnt)
			return true;
		return false;
	}

	/**
	 * Returns a sorted copy, so callers cannot change boughtIds through it.
	 */
	public ArrayList<Integer> getBoughtIdsSorted() {
		ArrayList<Integer> ls = new ArrayList<Integer>(boughtIds);
		Collections.sort(ls);
		return ls;
	}
	
	public boolean isItemBought(int bookId) {
		return Prefs.getBoolean(String.format("bought_item_%d", bookId), false);
	}
	
	public synchronized ArrayList<StoreItem> getItems() {
		return items;
	}
	
	/**
	 * Lists unbought items whose books are already all owned. For paid items, books found in free
	 * items are left out: books {5,6}, with 6 in a free item and boughtIds {5}, leaves {5}, so the
	 * item is listed. An empty set always qualifies.
	 */
	public ArrayList<StoreItem> getPurchasableItems() {
		ArrayList<StoreItem> lst = new ArrayList<StoreItem>();		
		for (StoreItem item: items) {
			if (item.bought)
				continue;
			
			Set<Integer> ids = new HashSet<Integer>(item.includedBookIds);
			
			if (!item.free)
				ids.removeAll(includedIds);				
						
			if (boughtIds.containsAll(ids))
				lst.add(item);
		}
		
		return lst;
	}

	public void incrementPlayCount() {
		int count = getPlayCount() + 1;
		Prefs.setInt(playCountKey, count);
		
        Logger.debug(TAG, "play count is now " + count);
	}
	
	/**
	 * Schedules reminders 7 and 14 days ahead at 10:00, moved by -30 to +29 minutes, under ids
	 * 2000 and 2001; pending pushes are logged before and after.
	 */
	public void scheduleLocalPushes() {
		ArrayList<LocalPushInfo> lst = SSLocalPush.getPushes(application);
		for (LocalPushInfo obj : lst) {
			 Log.i("SSLocalPush", "before " + obj.getData().toString());
		}
		
		Random r = new Random();
		// 7일, 14일 후 10시 전후로 알림을 예약한다.
		int[] strIds = null;
		if (BookConfig.currentMode == BookConfig.BookMode.SongMode)
			strIds = new int[] { R.string.no_visit_7days_song, R.string.no_visit_14days_song };		
		else
			strIds = new int[] { R.string.no_visit_7days_story, R.string.no_visit_14days_story };
		
		for (int i = 0; i < 2; ++i) {
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        cal.add(Calendar.DAY_OF_YEAR, 7 * (i + 1));
	        cal.set(Calendar.HOUR_OF_DAY, 10);
	        cal.set(Calendar.MINUTE, 0);
	        cal.add(Calendar.MINUTE, r.nextInt(60) - 30);
	        
	        String msg = application.getString(strIds[ i % strIds.length]);
	        SSLocalPush.schedule(application, i + 2000, cal, msg, "" );
		}
		
		lst = SSLocalPush.getPushes(application);
		for (LocalPushInfo obj : lst) {
			 Log.i("SSLocalPush", "after " + obj.getData().toString());
		}
	}
	
	/**
	 * Builds gifts only from items with a positive giftDownload, so store items must be loaded
	 * first; once filled it is not rebuilt.
	 */
	public void loadGifts() {
		if (gifts.size() > 0)
			return;
		
		gifts.clear();
		
		for (StoreItem item : items) {
			if (item.giftDownload <= 0)
				continue;
			
			gifts.add(new GiftItem(application, item));
		}
		
		Collections.sort(gifts);
	}

	/**
	 * Only items with itemState 1 are checked; an empty list counts as all bought.
	 */
	public boolean isAllBought() {
		for (StoreItem item : items) {
			if (item.itemState != 1 || item.bought)
				continue;
			
			return false;
		}
		
		return true;
	}

	/**
	 * True only when the play count is exactly 2 and markReviewed has not yet set the flag.
	 */
	public boolean shouldShowReview() {
		SharedPreferences prefs = application.getSharedPreferences("reviewdlg", Context.MODE_PRIVATE);
	
		// 두번째로 실행했을때만 보여준다.
		if (getPlayCount() == 2 && prefs.getBoolean("wasreviewed", false) == false )
			return true;
		
		return false;
	}

	/**
	 * Refills the map from scratch; a later song with the same book id replaces an earlier one.
	 */
	public void loadSongs() {
		songsById.clear();
		
		if (json == null)
			return;
		
		try {
			JSONArray songList;
			
			if (BookConfig.currentMode == BookConfig.BookMode.SongMode)
				songList = json.optJSONArray("song_list");
			else
				songList = json.optJSONArray("tale_list");
			
			if (songList == null)
				return;
			
			int iMax = songList.length();
			
			for (int i = 0; i < iMax; ++i) {
				JSONObject songObj = songList.getJSONObject(i);
				
				AlbumItem song = new AlbumItem(songObj);
				songsById.put(song.bookId, song);
			}
		} catch (JSONException e) {
			Logger.error(TAG, "", e);
		}
	}
	
	public void reloadDefault() {
		reload(false);
	}

	/**
	 * Banners with state 1 are skipped. comingSoonBanner is set by name and is not reset here. A
	 * JSON error stops parsing and leaves the lists partly filled.
	 */
	public void loadPlayground() {
		banners.clear();
		categories.clear();

		if (json == null)
			return;
		
		HashSet<String> installed = Prefs.getInstalledApps(application);
		try {
			JSONObject obj = json.optJSONObject("playground");
			if (obj == null)
				return;
			
			JSONArray lst = obj.optJSONArray("banner_list" );
			if (lst != null) {
				for (int i = 0; i < lst.length(); ++i) {				
					AppItem item = AppItem.parse(application, lst.getJSONObject(i), installed );
					if (item != null && item.state.intValue() != 1) {
						banners.add(item);		
						
						if ("comingsoon".equalsIgnoreCase(item.name))
							comingSoonBanner = item;
					}
				}
			}
		
			JSONArray cs = obj.optJSONArray("category_list");
			if (cs != null) {
				for (int j = 0; j < cs.length(); ++j) {
					JSONObject catObj = cs.getJSONObject(j);
					
					PlaygroundSection s = new PlaygroundSection();
					
					s.image = DataModels.DownloadItem.fromJson(catObj, "tab_image", "tab_image_checksum", null);
					categories.add(s);
					
					JSONArray rows = catObj.optJSONArray("row_list");
					if (rows == null) {
						continue;
					}					
					
					for (int k = 0; k < rows.length(); ++k) {
						PlaygroundSection.SectionGroup section = new PlaygroundSection.SectionGroup();
						JSONObject rowObj = rows.getJSONObject(k);
						JSONArray list = rowObj.getJSONArray("app_list");
						// Without max_col the layout type defaults to the number of apps in the
						// row.
						section.layoutType = rowObj.optInt("max_col", list.length());
						
						if (list != null) {							
							for (int i = 0; i < list.length(); ++i) {
								JSONObject itemObj = list.getJSONObject(i);
								
								AppItem item = AppItem.parse(application, itemObj, installed);
								
								if (item == null)
									continue;
								
								section.items.add(item);
							}
						}
						s.groups.add(section);
					}
				}
			}
		} catch (JSONException e) {
			Logger.error(TAG, "", e);
		}
	}
	
	/**
	 * Runs only for the SKT store. The tab-separated table skips its header row and any row with
	 * fewer than 5 columns; the key column is 2 when notifications are enabled, otherwise 1.
	 */
	public void loadPaidItemTable() {
		if (BookConfig.purchaseInfo != PurchaseManager.StoreType.SKTStore)
			return;
		
		paidItems.clear();
		
    	boolean first = true;
		
		try {
			int idx = BookConfig.notificationsEnabled ? 2 : 1;
		    InputStream is = application.getAssets().open( "paid_item_table.mp3" );
		    InputStreamReader reader = new InputStreamReader(is);
		    
		    CSVReader csv = new CSVReader(reader, '\t');
		    
		    for (;;) {
		    	String[] cols = csv.readNext();
		    	if (cols == null)
		    		break;
		    	
		    	if (first) {
		    		first = false;
		    		continue;
		    	}
		    	
		    	if (cols.length < 5 )
		    		continue;
		    	
		    	DataModels.StringRecord rec = new DataModels.StringRecord();			    		
	    		rec.second = cols[0];
	    		rec.first = cols[idx];
	    		rec.third = cols[3];
	    		rec.fourth = cols[4];
	    		paidItems.put(rec.first, rec);
		    }
		    csv.close();
		} catch (Exception e ) {
			e.printStackTrace();
		}	
	}

	/**
	 * Stores text in first and title in second; an entry missing a field throws and stops the
	 * remaining entries.
	 */
	public void loadTranslations() {
		translations.clear();
		
		if (json == null)
			return;
		
		try {
			JSONArray lst = json.optJSONArray("translation_list" );
			if (lst != null) {
				for (int i = 0; i < lst.length(); ++i) {				
					JSONObject obj = lst.getJSONObject(i);
					
					int bookId = obj.getInt("book_id");
					String text = obj.getString("book_text");
					String title = obj.getString("book_title");					
					
					DataModels.StringPair item = new DataModels.StringPair(); 
					item.second = title;
					item.first = text;
					
					translations.put(bookId, item);		
				}
			}
		} catch (JSONException e) {
			Logger.error(TAG, "", e);
		}
	}
	
	/**
	 * Recomputes from items alone, dropping ids added through addBoughtId or addBoughtIds.
	 */
	public void rebuildBoughtIds() {
		boughtIds.clear();		
		for (StoreItem item: items) {
			if (!item.bought)
				continue;
			
			boughtIds.addAll(item.includedBookIds);
		}
	}

	/**
	 * Reads the list data afresh rather than the cached JSON and registers every item whose price
	 * is not "0". The temporary StoreItem exists only so productId can build the product code.
	 */
	public void registerStoreItems() {
		PurchaseManager.getInstance().clearRegisteredItems();
		
		try {
			PatchManager.getInstance().loadLatestListData();
			
            JSONObject rootObj = new JSONObject(PatchManager.getInstance().getLatestListData().data);
            JSONArray itemList;
            
            if (BookConfig.currentMode == BookConfig.BookMode.SongMode)
            	itemList = rootObj.optJSONArray("store_list");
            else
            	itemList = rootObj.optJSONArray("tale_store_list");		
            
			if( itemList == null){
				return;
			}		
			
			int size = itemList.length();
			for(int i=0;i<size;i++){
				JSONObject itemObj = itemList.getJSONObject(i);
				String price = itemObj.getString("book_price");
				if (price.equals("0"))
					continue;
				
				StoreItem s = new StoreItem(0);
				s.bookId = itemObj.getInt("book_id");
				
				// optString returns "" for a missing key, and the fallback key is read then.
				String appId = itemObj.optString(BookConfig.APP_ID_KEY);
				if (appId.isEmpty())
					appId = itemObj.getString("book_app_id");
				
 				PurchaseManager.StoreItem item = new PurchaseManager.StoreItem( appId, productId(s), itemObj.getString("item_name"), String.valueOf(price),
						PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);
				PurchaseManager.getInstance().registerItem(item);
				
				// With notifications enabled, app ids containing the marker text are also queued
				// as pending items in lower case.
				if (BookConfig.notificationsEnabled) {
					String lowerAppId = appId.toLowerCase();
					if (lowerAppId.contains("include_paid_item"))
					PurchaseManager.getInstance().addPendingItem(lowerAppId);
				}						
			}
        } catch (org.json.JSONException e) {
        	Logger.debug("sspatcher", e.toString());
        }   
	}

	/**
	 * Sets the flag that makes shouldShowReview return false from then on.
	 */
	public void markReviewed() {
		SharedPreferences prefs = application.getSharedPreferences("reviewdlg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wasreviewed", true);
		editor.commit();
	}
}
