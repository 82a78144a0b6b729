/*
 * Tests three Helper calls, each on a cleared DBHelper: DoLogin stores the platform account in the
 * "config" preferences, the asset copy replaces an older file, and the available-memory figure is
 * rounded. Only the login test starts the activity first.
 */
package com.evnolin.klrzc.dk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Helper: the login hand-off, asset copying and memory figures. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	@Before
	public void freshDatabase() {
		DBHelper.instance = null;
	}

	@Test
	public void doLoginSavesPlatformAccount() {
		laughsango game = GameTest.start();
		// The account id "10001" is what must end up under "platform".
		new Helper().DoLogin("10001", "player", Config.PlatformID);
		assertEquals("10001", game.getSharedPreferences("config", Context.MODE_PRIVATE).getString("platform", "-1"));
	}

	@Test
	public void copyFromAssetsReplacesOldCopy() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File copy = new File(app.getFilesDir(), "config");
		// The old copy is longer than the asset, so leftover bytes would show if the copy did not
		// truncate the file; the file must end up as exactly "300\n".
		Files.write(copy.toPath(), "an older and longer copy".getBytes());
		new Helper().copyFileToPathFromAssets(app, "config", app.getFilesDir().getPath());
		assertEquals("300\n", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void availMemoryIsMegabytesWithTwoDecimals() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 1258291; // 1.1999998 MB
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// 1258291 / 1048576 = 1.1999998, which rounds to 1.20 at two places, so a delta of 0 is
		// enough.
		assertEquals(1.2, Helper.getAvailMemory(app), 0);
	}
}
