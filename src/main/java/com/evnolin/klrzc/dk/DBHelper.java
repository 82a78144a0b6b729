/*
 * Opens the single shared SQLite database msg.db at version 1, whose one table MSG_TBL holds
 * reminder rows with text, time, sn, op and a tag that defaults to 0; getInstance hands every
 * caller the same helper, built on the application context.
 */
package com.evnolin.klrzc.dk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messages database: MSG_TBL holds the local notifications that MsgService shows when due.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Package-visible so that tests can set it back to null and get a new helper on the next
	 * getInstance.
	 */
	static DBHelper instance = null;

	private DBHelper(Context context) {
		super(context, "msg.db", null, 1);
	}

	public static synchronized DBHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	public SQLiteDatabase openForRead() {
		return getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table MSG_TBL (_id integer primary key autoincrement, msg text, time integer, sn integer, op integer, tag integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
