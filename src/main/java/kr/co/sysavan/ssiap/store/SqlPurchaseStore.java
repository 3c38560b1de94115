/*
 * Persists in-app purchases in a SQLite database with two tables: a history table keyed by order
 * id that holds each purchase's state, product, time, payloads and signature, and a purchased
 * table that holds one count per product. Each recordPurchase or consumeProduct writes or deletes
 * one history row and then recounts that product's PURCHASED rows to rewrite its count, so the
 * purchased table is derived from history. getPurchases and getQuantities read the tables back
 * into PurchaseData and Entitlement objects. The database is opened writable in the constructor
 * and closed only on finalization.
 */
package kr.co.sysavan.ssiap.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.Entitlement;
import kr.co.sysavan.ssiap.PurchaseManager.ItemType;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseData;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.billing.PurchaseModel.PurchaseState;
import kr.co.sysavan.sspatcher.Logger;

public class SqlPurchaseStore extends PurchaseStore implements StoreBridge {
	private static final String LOG_TAG = "DBForGoogleV3";
	
	private static final String DB_NAME = "ssiapforgoogle.db";
	private static final int DB_VERSION = 3;
	
    private static final String HISTORY_TABLE = "history";
    private static final String PURCHASED_TABLE = "purchased";
    
    // History table
    static final String COL_ID = "_id";
    static final String COL_STATE = "state";
    static final String COL_PRODUCT_ID = "productId";
    static final String COL_PURCHASE_TIME = "purchaseTime";
    static final String COL_DEVELOPER_PAYLOAD = "developerPayload";
    static final String COL_MARKET_PAYLOAD = "marketPayload";
    static final String COL_SIGNATURE = "signature";
    
    /**
     * The projection order fixes the cursor indices used below (0 id, 1 product, 2 state, 4
     * developer payload, 5 market payload, 6 signature) and differs from the table's creation
     * order, so changing it means changing every getInt/getString index.
     */
    private static final String[] HISTORY_COLUMNS = new String[] {
        COL_ID, 
        COL_PRODUCT_ID, 
        COL_STATE, 
        COL_PURCHASE_TIME, 
        COL_DEVELOPER_PAYLOAD,
        COL_MARKET_PAYLOAD,
        COL_SIGNATURE
    };
    
    // Purchase table
    static final String COL_ID_PURCHASED = "_id";
    static final String COL_QUANTITY = "quantity";
    
    private static final String[] PURCHASED_COLUMNS = new String[] {
        COL_ID_PURCHASED,
        COL_QUANTITY
    };
    
    private class DatabaseHelper extends SQLiteOpenHelper {
    	
    	public DatabaseHelper(Context context) {
    		super(context, DB_NAME, null, DB_VERSION);
    	}
    	
    	/**
    	 * Fresh installs get every column at the current version directly, so onCreate needs no
    	 * upgrade steps. The purchased table is keyed by COL_ID, which has the same name as
    	 * COL_ID_PURCHASED.
    	 */
    	private void createTables(SQLiteDatabase db) {
    		db.execSQL("CREATE TABLE " + HISTORY_TABLE + "(" + COL_ID + " TEXT PRIMARY KEY, " + 
                 COL_STATE + " INTEGER, " + COL_PRODUCT_ID + " TEXT, " 
    			    + COL_DEVELOPER_PAYLOAD + " TEXT, " + COL_MARKET_PAYLOAD + " TEXT DEFAULT ''" + ", " + COL_SIGNATURE + " TEXT DEFAULT ''" + ", " + COL_PURCHASE_TIME + " INTEGER)");
    		db.execSQL("CREATE TABLE " + PURCHASED_TABLE + "(" + COL_ID + " TEXT PRIMARY KEY, "
    			    + COL_QUANTITY + " INTEGER)");
    	}
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		createTables(db);
    	}
    	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// The steps are cumulative: a version 1 database runs both ALTERs (adding
			// marketPayload, then signature), while a version 2 database runs only the second.
			if (oldVersion < 2) {
				Logger.log(LOG_TAG, String.format(Locale.US, "db upgrade %d->%d", oldVersion, 2));
				
				db.execSQL("ALTER TABLE history ADD COLUMN marketPayload TEXT DEFAULT '' ");
			}
			
			if (oldVersion < 3) {
				Logger.log(LOG_TAG, String.format(Locale.US, "db upgrade %d->%d", oldVersion, 3));
				
				db.execSQL("ALTER TABLE history ADD COLUMN signature TEXT DEFAULT '' ");
			}
		}
    	
    }
    
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    
    /**
     * getWritableDatabase runs onCreate or onUpgrade on first open, so the schema is current
     * before any other method touches the tables.
     */
    public SqlPurchaseStore(Context context) {
    	
    	dbHelper = new DatabaseHelper(context);
    	database = dbHelper.getWritableDatabase();
    }
    
    @Override
    protected void finalize() throws Throwable {
    	dbHelper.close();
    	
    	super.finalize();
    };
    
    public void clearAll() {
        database.delete(HISTORY_TABLE, null, null);
        database.delete(PURCHASED_TABLE, null, null);
    }
	
    /**
     * A zero count deletes the row, so getQuantities never lists products with nothing left.
     * Otherwise replace inserts or overwrites the row keyed by product id.
     */
    private void setPurchasedQuantity(String productId, int quantity) {
    	if (quantity == 0) {
    		database.delete(PURCHASED_TABLE, "_id=?", new String[] {productId});
    		return;
    	}
    	ContentValues values = new ContentValues();
        values.put(COL_ID, productId);
        values.put(COL_QUANTITY, quantity);
        database.replace(PURCHASED_TABLE, null, values);
    }
    
    public Cursor queryPurchasedQuantities() {
    	return database.query(PURCHASED_TABLE, PURCHASED_COLUMNS, null, null, null, null, null);
    }
    
    /**
     * The state is stored as its enum ordinal, so stored rows depend on PurchaseState's
     * declaration order. Replace on the order-id key means recording the same order twice
     * overwrites the earlier row and is counted once.
     */
    private void insertHistory(String orderId, String productId, PurchaseState purchaseState,
            long purchaseTime, String developerPayload, String marketPayload, String signature) {
    	ContentValues values = new ContentValues();
    	
    	values.put(COL_ID, orderId);
    	values.put(COL_PRODUCT_ID, productId);
    	values.put(COL_STATE, purchaseState.ordinal());
    	values.put(COL_PURCHASE_TIME, purchaseTime);
    	values.put(COL_DEVELOPER_PAYLOAD, developerPayload);
    	values.put(COL_MARKET_PAYLOAD, marketPayload);
    	values.put(COL_SIGNATURE, signature);
    	
    	database.replace(HISTORY_TABLE, null, values);   
    }
    
    private void removeHistory(String orderId) {
    	
    	database.delete(HISTORY_TABLE, "_id=?", new String[] {orderId});   
    }
    
    /**
     * Deletes the consumed order, then recounts the remaining PURCHASED rows. For example, with
     * three PURCHASED orders for a product, consuming one sets the count to 2, and consuming the
     * last sets 0, which deletes the purchased row. Synchronized so this recount and write do not
     * interleave with recordPurchase on the same instance.
     */
    public synchronized void consumeProduct(String orderId, String productId) {
    	
    	removeHistory(orderId);
    	
    	Cursor cursor = database.query(HISTORY_TABLE, HISTORY_COLUMNS, 
    	           COL_PRODUCT_ID + "=?", 
    	           new String[] {productId},
    	           null, null, null, null);
    	 if (cursor == null) {
             return;
         }
    	 
    	PurchaseState state;
        int quantity = 0;
    	try {
            // Recount the purchased history entries of this product
            while (cursor.moveToNext()) {
                state = PurchaseState.fromOrdinal(cursor.getInt(2));
                
                if (state == PurchaseState.PURCHASED) {
                    quantity++;
                } 
            }
    		setPurchasedQuantity(productId, quantity);
    		
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    }
        
    /**
     * Returns the product's new PURCHASED count after storing the row. For example, with one
     * PURCHASED order already recorded for a product, a new PURCHASED order returns 2. A row in
     * any other state is stored but not counted. If the query yields no cursor, 0 is returned and
     * the count is left unchanged.
     */
    public synchronized int recordPurchase(String orderId, String productId, PurchaseState purchaseState, long purchaseTime,
            String developerPayload, String marketPayload, String signature) {
    	
    	insertHistory(orderId, productId, purchaseState, purchaseTime, developerPayload, marketPayload, signature);
    	
    	Cursor cursor = database.query(HISTORY_TABLE, HISTORY_COLUMNS, 
    	           COL_PRODUCT_ID + "=?", 
    	           new String[] {productId},
    	           null, null, null, null);
    	 if (cursor == null) {
             return 0;
         }
    	 
    	PurchaseState state;
        int quantity = 0;
    	try {
            // Recount the purchased history entries of this product
            while (cursor.moveToNext()) {
                state = PurchaseState.fromOrdinal(cursor.getInt(2));
                
                if (state == PurchaseState.PURCHASED) {
                    quantity++;
                } 
            }
    		setPurchasedQuantity(productId, quantity);
    		
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	
        return quantity;
    }

	@Override
	public void recordPurchase(String orderId, String productId, PurchaseState purchaseState,
			String marketPayload, String signature) {
		// Uses the current time and a null developer payload.
		recordPurchase(orderId, productId, purchaseState, System.currentTimeMillis(), null, marketPayload, signature);
	}

	/**
	 * Kept in the columns that getPurchases reads each field back from.
	 */
	@Override
	public void addPurchaseData(PurchaseData data) {
		// receiptData goes into the product-id column, so the recount and
		// getUnconsumedPurchaseItems key on it. data.productId goes into the developer-payload
		// column, matching updateDeveloperPayload, and purchaseToken goes into the market-payload
		// column.
		recordPurchase(data.orderId, data.receiptData, PurchaseState.PURCHASED, System.currentTimeMillis(),
				data.productId, data.purchaseToken, data.signature);
	}

	@Override
	public void init() {
		
	}

	@Override
	public void updateDeveloperPayload(PurchaseData data) {
		ContentValues cv = new ContentValues();
        cv.put(COL_DEVELOPER_PAYLOAD, data.productId);
        // Touches only the row whose order id matches. If that order was never recorded, nothing
        // changes.
        database.update(HISTORY_TABLE, cv, COL_ID + "=?", new String[] {data.orderId});
	}

	@Override
	public Collection<PurchaseData> getPurchases() {
		ArrayList<PurchaseData> list = new ArrayList<PurchaseData>();
		Cursor cursor = database.query(HISTORY_TABLE, HISTORY_COLUMNS, null, null, null, null, null);
		// Reads every history row but keeps only PURCHASED ones, so consumed orders, whose rows
		// were deleted, and rows in other states are left out.
		while (cursor.moveToNext()) {
			PurchaseState state = PurchaseState.fromOrdinal(cursor.getInt(2));

			if (state == PurchaseState.PURCHASED) {
				// orderId, productId, developerPayload, marketPayload, signature
				PurchaseData item = new PurchaseData(
						cursor.getString(0), 
						cursor.getString(1), 
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6));
				list.add(item);
            } 
		}
		cursor.close();
		return list;
	}

	@Override
	public Collection<Entitlement> getQuantities() {
		ArrayList<Entitlement> list = new ArrayList<Entitlement>();
		
		Cursor cursor = queryPurchasedQuantities();
		// One entitlement per product with a non-zero count, because setPurchasedQuantity deletes
		// zero rows. Each one gets FAR_FUTURE_DATE as its date argument.
		while (cursor.moveToNext()) {
			Entitlement entitle = new Entitlement(
					cursor.getString(0), 
					cursor.getInt(1), 
					FAR_FUTURE_DATE);
			list.add(entitle);			
		}
		cursor.close();
		return list;
	}
	
	@Override
	public ArrayList<PurchaseRecord> getUnconsumedPurchaseItems() {
		
		ArrayList<PurchaseRecord> pendingPurchases = new ArrayList<PurchaseRecord>();
		
		for (PurchaseData item : getPurchases()) {
			// The lookup uses the value stored in the product-id column. Purchases with no
			// matching store item, or whose item is not countable, are skipped.
			StoreItem storeItem = PurchaseManager.getInstance().getStoreItem(item.receiptData);
			
			if (storeItem != null && storeItem.type == ItemType.COUNTABLE_ITEM) {
				// Consumable product 이므로 consume 처리가 필요한 아이템으로 등록
				pendingPurchases.add(new PurchaseRecord(item));
			}
		}
		
        return pendingPurchases;
    }

}
