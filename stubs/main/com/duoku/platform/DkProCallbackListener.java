/*
 * Stand-in for the sign-in SDK's DkProCallbackListener: the logout callback that the game registers.
 */
package com.duoku.platform;

public interface DkProCallbackListener {
	interface OnUserLogoutLister {
		void onUserLogout();
	}
}
