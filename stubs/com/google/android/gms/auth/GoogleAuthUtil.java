/*
 * Stand-in for Google's token service (not served): a token "standin:<scope>:<account>" that the
 * backend replacement in stubs/server reads back.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static String getToken(Context context, String account, String scope)
			throws IOException, GoogleAuthException {
		if (account == null) {
			throw new GoogleAuthException("No account");
		}
		return "standin:" + scope + ":" + account;
	}
}
