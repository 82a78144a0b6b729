package com.evnolin.klrzc.dk;

import android.app.Application;

/**
 * The application; its instance is where the static helpers (Billing, NetWorkListen) reach a context.
 */
public class GameApp extends Application {
	public static GameApp instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
