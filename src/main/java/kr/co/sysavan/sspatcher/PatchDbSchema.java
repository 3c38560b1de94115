package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the shown state of each server event: one row per event id with its state text and the
 * time it was last written.
 */
class PatchDbSchema extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "sspatcher.db";
	private static final String TABLE_NAME = "patch_event";

	public PatchDbSchema(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _event_id is the primary key, so each event id has at most one row.
		db.execSQL(String.format("CREATE TABLE %s ( _event_id TEXT PRIMARY KEY, _data TEXT, _attime TEXT );", TABLE_NAME));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and creates it anew, so every stored event state is
		// lost rather than carried over.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
		onCreate(db);
	}
}
