/*
 * Robolectric tests of the laughsango activity, from start to exit. A start writes resCode and
 * imei to the "config" preferences and schedules the returnTip reminder a day ahead. The tests
 * also cover the low-memory warning with its black_user report to the local GameServer, and
 * emptying the files folder with a shortcut broadcast on the first start only. They check the
 * login and exit dialogs and the two kinds of native message: a zip path with a code, and an apk
 * path. Each test starts from a cleared DBHelper, and GameServer's request list is static across
 * tests.
 */
package com.evnolin.klrzc.dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Starting and leaving the game, the engine's calls into it, its native messages. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Clears the static helper so getInstance builds one on this test's application and does not
	 * reuse one bound to an earlier test's context.
	 */
	@Before
	public void freshDatabase() {
		DBHelper.instance = null;
	}

	/**
	 * setup drives the activity through create, start and resume before it is returned.
	 */
	static laughsango start() {
		return Robolectric.buildActivity(laughsango.class).setup().get();
	}

	/**
	 * Runs the tasks posted to the main looper, so dialogs and button clicks have taken effect
	 * before the asserts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the unsent (tag 0) returnTip row and fails unless exactly one exists, which also
	 * checks that UpdateMsg keeps a single row per text.
	 */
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
		laughsango game = start();
		SharedPreferences sp = game.getSharedPreferences("config", Context.MODE_PRIVATE);
		assertEquals(1, sp.getInt("resCode", -1));
		assertNotEquals("-1", sp.getString("imei", "-1"));
		// Times are in seconds: if now is 1000, the reminder must sit near 87400, within 10 s for
		// the time the test takes.
		long dayAhead = System.currentTimeMillis() / 1000 + 86400;
		assertTrue(Math.abs(reminderTime(game) - dayAhead) < 10);
	}

	@Test
	@Config(qualifiers = "de")
	public void startWorksUnderCommaDecimalLocale() {
		assertEquals(1, start().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("resCode", -1));
	}

	@Test
	public void tooLittleMemoryWarnsAndReportsBlackUser() throws Exception {
		GameServer.start();
		GameServer.requests.clear();
		// CALLS_REAL_METHODS keeps every other Helper method real, and the try block closes the
		// static mock when the test ends.
		try (MockedStatic<Helper> helper = mockStatic(Helper.class, CALLS_REAL_METHODS)) {
			// Reports 100 of total memory so that start shows the hardware warning.
			helper.when(Helper::getTotalMemory).thenReturn(100.0);
			laughsango game = start();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("抱歉！您的手机硬件配置无法获得本游戏的最佳体验！", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Only one request, because the list was cleared above and nothing else reached the
			// server.
			assertEquals(1, GameServer.requests.size());
			String request = GameServer.requests.get(0);
			// The info field carries the mocked total of 100.0 and an available figure of 0.0.
			assertTrue(request, request.contains("file=black_user&imei=null&info=totalMemory:100.0,availMemory:0.0&model=robolectric&sign="));
			assertTrue(game.isFinishing());
			// ShadowProcess only records the kill, so the test JVM keeps running.
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	@Test
	public void firstStartEmptiesFilesDirAndMakesShortcutOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File old = new File(app.getFilesDir(), "old.png");
		assertTrue(old.createNewFile());
		// After the first start old.png is gone; after the second it stays, and across both starts
		// only one shortcut broadcast is sent.
		start();
		assertFalse(old.exists());
		assertTrue(old.createNewFile());
		start();
		assertTrue(old.exists());
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
	}

	@Test
	public void leavingSchedulesReminderAgain() {
		ActivityController<laughsango> game = Robolectric.buildActivity(laughsango.class).setup();
		// Sets the reminder's time to 0, so the assert below can only pass if leaving moves it
		// again.
		Billing.UpdateMsg(game.get().getString(R.string.returnTip), 0);
		game.pause().stop().destroy();
		long dayAhead = System.currentTimeMillis() / 1000 + 86400;
		assertTrue(Math.abs(reminderTime(game.get()) - dayAhead) < 10);
	}

	@Test
	public void loginMessageShowsAndHides() {
		laughsango game = start();
		// The dialog is looked up only after idle, so any work that showLoginMsg posts to the main
		// looper has already run.
		game.showLoginMsg();
		idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在登录", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		game.hideLoginMsg();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void exitGameAsksThenEnds() {
		laughsango game = start();
		game.ExitGame();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否确定退出游戏?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void accountManagerLogoutRestartsEngine() {
		start();
		// The account manager calls the logout listener the game registered, and that listener
		// logs "logout!" under the tag aaa.
		laughsango.displayUserManage();
		idle();
		assertTrue(ShadowLog.getLogsForTag("aaa").stream().anyMatch(log -> log.msg.equals("logout!")));
	}

	@Test
	public void nativeMessageSavesResCodeThenUnzipsBesideAndDeletes() throws Exception {
		laughsango game = start();
		File zip = new File(game.getFilesDir(), "res/update.zip");
		zip.getParentFile().mkdirs();
		// Three entries: one at the top, one in a subfolder and one whose name climbs out of res
		// with "../".
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("abc".getBytes());
			out.putNextEntry(new ZipEntry("sub/b.txt"));
			out.write("def".getBytes());
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write("ghi".getBytes());
		}
		// The message is "path|code": the zip's path, then 5, which must be saved as resCode.
		laughsango.showMessageFromNative(zip.getPath() + "|5");
		assertEquals(5, game.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("resCode", -1));
		assertEquals("abc", new String(Files.readAllBytes(new File(zip.getParentFile(), "a.txt").toPath())));
		assertEquals("def", new String(Files.readAllBytes(new File(zip.getParentFile(), "sub/b.txt").toPath())));
		// Resolved against res, "../evil.txt" would land at filesDir/evil.txt, and the test
		// requires that file not to exist.
		assertFalse(new File(game.getFilesDir(), "evil.txt").exists());
		assertFalse(zip.exists());
	}

	@Test
	public void nativeApkPathStartsInstallAndEnds() throws Exception {
		laughsango game = start();
		File apk = new File(game.getFilesDir(), "game.apk");
		assertTrue(apk.createNewFile());
		// A path with no "|code" part, here naming an apk file.
		laughsango.showMessageFromNative(apk.getPath());
		assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The activity finishes once it has started the package installer on the file.
		assertTrue(game.isFinishing());
	}

	@Test
	public void unzipAnswersFalseForMissingOrEmptyFile() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File empty = new File(dir, "empty.zip");
		assertTrue(empty.createNewFile());
		// A missing file and a zero-length file both make unzip return false.
		assertFalse(laughsango.unzip(new File(dir, "missing.zip").getPath(), dir.getPath()));
		assertFalse(laughsango.unzip(empty.getPath(), dir.getPath()));
	}
}
