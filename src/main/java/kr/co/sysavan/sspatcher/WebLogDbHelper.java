/*
 * Opens the local SQLite database that stores web log rows, creating one table with a status text
 * column and a JSON data column.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class WebLogDbHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "ssweblog.db";
	private static final String TABLE_NAME = "weblog";

	public WebLogDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no declared key column; callers rely on SQLite's implicit rowid for ordering
		// and for deleting ranges.
		db.execSQL(String.format("CREATE TABLE %s ( _status TEXT, _data TEXT );", TABLE_NAME));
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 버젼 업 했을 때 마다 테이블 초기화
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
		onCreate(db);
	}
}
