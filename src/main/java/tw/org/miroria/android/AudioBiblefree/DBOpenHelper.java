/*
 * Opens the app's SQLite database; on first creation it builds a FIELDS table mapping a unique
 * FIELD_NAME to text FIELD_DATA, and upgrades change nothing.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 開啟資料庫
 * 
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	public DBOpenHelper(Context context, String DBNAME, SQLiteDatabase.CursorFactory factory, int VERSION) {
		super(context, DBNAME, factory, VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS means running this on a database that already has FIELDS does not fail.
		String b02SQL = "CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)";
		db.execSQL(b02SQL);
		System.out.println("建立資料表:" + b02SQL);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
