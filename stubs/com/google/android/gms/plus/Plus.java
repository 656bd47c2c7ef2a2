/*
 * Stand-in for Google+ sign-in (not served): the device's account is the system property
 * "gms.account", or a plain default.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
	public static final String API = "plus";
	public static final String SCOPE_PLUS_PROFILE = "profile";
	public static final String SCOPE_PLUS_LOGIN = "login";

	public static class AccountApi {
		public static String getAccountName(GoogleApiClient client) {
			return System.getProperty("gms.account", "pwit.user@gmail.com");
		}

		public static void clearDefaultAccount(GoogleApiClient client) {
		}
	}
}
