/*
 * Stand-in for the sign-in SDK's DkPlatformSettings: the settings that the game hands to DkPlatform.init.
 */
package com.duoku.platform;

import android.content.pm.ActivityInfo;

public class DkPlatformSettings {
	public static final int SCREEN_ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	public enum GameCategory { ONLINE_Game }

	GameCategory gameCategory;
	String appId;
	String appKey;

	public void setGameCategory(GameCategory category) {
		gameCategory = category;
	}

	public void setmAppid(String id) {
		appId = id;
	}

	public void setmAppkey(String key) {
		appKey = key;
	}
}
