package com.evnolin.klrzc.dk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

/**
 * The pending local reminders in MSG_TBL and the push switch and request times in the "config"
 * preferences.
 */
public class Billing {
	/** Keeps one pending reminder per text: moves its time, or adds it (op 0, sn 0, tag 0). */
	public static void UpdateMsg(String msg, long time) {
		SQLiteDatabase db = DBHelper.getInstance(GameApp.instance).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("time", time);
		if(db.update("MSG_TBL", values, "msg = ? and tag = 0", new String[] {msg}) == 0) {
			values.put("msg", msg);
			values.put("sn", 0);
			values.put("op", 0);
			values.put("tag", 0);
			db.insert("MSG_TBL", null, values);
		}
	}

	private static SharedPreferences config() {
		return GameApp.instance.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** Push is on until the server turns it off. */
	public static boolean isStartServer() {
		return config().getBoolean("push", true);
	}

	public static void startPush() {
		config().edit().putBoolean("push", true).commit();
	}

	public static void stopPush() {
		config().edit().putBoolean("push", false).commit();
	}

	/** The time of the last push request (push true) or status request (false); -1 before the first. */
	public static long getPushTime(boolean push) {
		return config().getLong(push ? "pushTime" : "statusTime", -1);
	}

	public static void updatePushTime(long time, boolean push) {
		config().edit().putLong(push ? "pushTime" : "statusTime", time).commit();
	}
}
