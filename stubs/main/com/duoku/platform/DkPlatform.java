/*
 * Stand-in for the sign-in SDK's DkPlatform: a plain stand-in, no service behind it. Its account
 * manager stands for the user logging out there, so it calls the logout listener that the game
 * registered.
 */
package com.duoku.platform;

import android.content.Context;
import android.util.Log;

public class DkPlatform {
	private static final String TAG = "DkPlatform";
	private static final DkPlatform instance = new DkPlatform();
	private DkProCallbackListener.OnUserLogoutLister logoutListener;

	public static DkPlatform getInstance() {
		return instance;
	}

	public void init(Context context, DkPlatformSettings settings) {
		Log.i(TAG, "init " + settings.appId + " " + settings.gameCategory);
	}

	public void dkSetScreenOrientation(int orientation) {
		Log.i(TAG, "orientation " + orientation);
	}

	public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
		logoutListener = listener;
	}

	public void dkAccountManager(Context context) {
		Log.i(TAG, "account manager: the user logs out");
		if(logoutListener != null) {
			logoutListener.onUserLogout();
		}
	}

	public void dkReleaseResource(Context context) {
		Log.i(TAG, "release");
	}
}
