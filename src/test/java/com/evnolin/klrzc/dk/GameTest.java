package com.evnolin.klrzc.dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Job 1: starting and leaving the game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Before
	public void freshDatabase() {
		DBHelper.instance = null;
	}

	static long reminderTime(Context context) {
		Cursor c = DBHelper.getInstance(context).openForRead().rawQuery(
				"select time from MSG_TBL where msg = ? and tag = 0", new String[] {context.getString(R.string.returnTip)});
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long time = c.getLong(0);
		c.close();
		return time;
	}

	@Test
	public void startSavesResCodeImeiAndReminder() {
		laughsango game = Robolectric.buildActivity(laughsango.class).setup().get();
		SharedPreferences sp = game.getSharedPreferences("config", Context.MODE_PRIVATE);
		assertEquals(1, sp.getInt("resCode", -1));
		assertNotEquals("-1", sp.getString("imei", "-1"));
		long dayAhead = System.currentTimeMillis() / 1000 + 86400;
		assertTrue(Math.abs(reminderTime(game) - dayAhead) < 10);
	}

	@Test
	public void tooLittleMemoryWarnsAndReportsBlackUser() throws Exception {
		GameServer.start();
		GameServer.requests.clear();
		try (MockedStatic<Helper> helper = mockStatic(Helper.class, CALLS_REAL_METHODS)) {
			helper.when(Helper::getTotalMemory).thenReturn(100.0);
			laughsango game = Robolectric.buildActivity(laughsango.class).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("抱歉！您的手机硬件配置无法获得本游戏的最佳体验！", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, GameServer.requests.size());
			String request = GameServer.requests.get(0);
			assertTrue(request, request.contains("file=black_user&imei=null&info=totalMemory:100.0,availMemory:0.0&model=robolectric&sign="));
			assertTrue(game.isFinishing());
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
	}
}
