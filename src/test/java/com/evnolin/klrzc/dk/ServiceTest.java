/*
 * Tests the network and boot receivers and MsgService, whose threads turn due MSG_TBL rows into
 * notifications and ask the local GameServer for push text and the push status. setUp starts
 * GameServer once per JVM, clears its requests and sets the status back to "1". stopService ends
 * the service threads after each test. Tests also call stopService mid-way so that a second
 * runServicePass starts from no threads. runServicePass returns once every service thread sleeps
 * or has ended, so the asserts see a finished pass.
 */
package com.evnolin.klrzc.dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** NetWorkListen and MsgService. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	Application app;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// Forces a new helper bound to this test's application.
		DBHelper.instance = null;
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		GameServer.start();
		GameServer.requests.clear();
		// Resets the status, because one test sets it to "0".
		GameServer.status = "1";
	}

	/** Ends MsgService's threads: MsgTag off, then each is woken from its sleep. */
	@After
	public void stopService() throws InterruptedException {
		MsgService.MsgTag = false;
		for (Thread thread : serviceThreads()) {
			thread.interrupt();
			// join waits until the thread has ended, so no thread from this test keeps running
			// into the next one.
			thread.join();
		}
	}

	/**
	 * Picks threads whose class is MsgService or nested in it, for example MsgService$1.
	 */
	static List<Thread> serviceThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(MsgService.class.getName())).collect(Collectors.toList());
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, then asserts once more so that a timeout fails
	 * the test.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Creates MsgService and waits until each of its threads has made its pass and sleeps or has ended. */
	static MsgService runServicePass() throws InterruptedException {
		MsgService service = Robolectric.buildService(MsgService.class).create().get();
		// A thread counts as done when a Thread.sleep frame is on its stack; ended threads drop
		// out of the list, and allMatch on an empty list is true.
		waitFor(() -> serviceThreads().stream().allMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().equals("java.lang.Thread") && f.getMethodName().startsWith("sleep"))));
		return service;
	}

	static List<String> requests(String file) {
		// The trailing "&" keeps one file name from matching a longer one that starts the same
		// way.
		return GameServer.requests.stream().filter(r -> r.contains("file=" + file + "&")).collect(Collectors.toList());
	}

	@Test
	public void lostNetworkWhileGameRunsShowsWarning() {
		GameTest.start();
		// No active network stands for a lost connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		GameTest.idle();
		assertEquals("请检查网络连接", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void bootStartsMsgServiceUnlessRunning() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		GameTest.idle();
		assertEquals(MsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MsgService.class);
		// With MsgService listed as running, the TIME_TICK below must not start it a second time.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		GameTest.idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	static long time(String msg) {
		Cursor c = DBHelper.getInstance(GameApp.instance).openForRead().rawQuery("select time from MSG_TBL where msg = ?", new String[] {msg});
		// Gives -1 when no row has this text, as for a one-time message that has been sent and
		// deleted.
		long time = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return time;
	}

	@Test
	public void dueMessagesBecomeNotifications() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Three rows: "once" (op 0) and "daily" (op 4) due 10 s ago, and "later" due in an hour.
		DBHelper.getInstance(app).getWritableDatabase().execSQL("insert into MSG_TBL (msg, time, sn, op) values (?, ?, 0, 0), (?, ?, 0, 4), (?, ?, 0, 0)",
				new Object[] {"once", now - 10, "daily", now - 10, "later", now + 3600});
		runServicePass();
		// "once" is deleted, "daily" moves a day on (now 1000 gives 87400), "later" stays, and
		// only the two due rows are shown.
		assertEquals(-1, time("once"));
		assertTrue(Math.abs(time("daily") - (now + 86400)) < 10);
		assertEquals(now + 3600, time("later"));
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(2, shown.size());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(laughsango.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void pushAsksServerAtMostHourly() throws Exception {
		// The platform account saved in config is sent as platformid.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("platform", "10001").commit();
		GameServer.push = "活动开始";
		runServicePass();
		List<String> asked = requests("getPush");
		assertEquals(1, asked.size());
		// pid is Config.PlatformID, which is 1.
		assertTrue(asked.get(0), asked.get(0).contains("&pid=" + Config.PlatformID + "&platformid=10001&sign="));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("活动开始", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		stopService();
		// The saved push time is still under an hour old, so this second pass sends no new getPush
		// request.
		runServicePass();
		assertEquals(1, requests("getPush").size());
	}

	@Test
	public void statusZeroTurnsPushOffOtherAnswersOn() throws Exception {
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("platform", "10002").commit();
		runServicePass();
		assertEquals(1, requests("getStatus").size());
		assertTrue(requests("getStatus").get(0).contains("&platformid=10002&"));
		assertTrue(Billing.isStartServer());
		stopService();
		// Sets the status time back to -1 so that the next pass asks for the status again; that
		// second request returns "0" and turns push off.
		Billing.updatePushTime(-1, false);
		GameServer.status = "0";
		runServicePass();
		assertEquals(2, requests("getStatus").size());
		assertFalse(Billing.isStartServer());
	}
}
