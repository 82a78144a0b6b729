package com.evnolin.klrzc.dk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part. Starts the game server stand-in and the game, hands a login to
 * the engine as the sign-in SDK would, leaves the game, boots the phone, runs the MsgService that
 * it starts and prints the notifications of its first pass.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		GameServer.push = "主公，新的活动开始了！";
		GameServer.start();
		try {
			ActivityController<laughsango> game = Robolectric.buildActivity(laughsango.class).setup();
			new Helper().DoLogin("10001", "player", Config.PlatformID);
			game.pause().stop().destroy();

			Context app = GameApp.instance;
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(GameApp.instance).getNextStartedService();
			System.out.println("service started: " + started.getComponent().getClassName());
			MsgService service = ServiceTest.runServicePass();

			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			service.onDestroy();
		} finally {
			GameServer.stop();
		}
	}
}
