/*
 * Stand-in for Google Play Services (not served): a connection result that always succeeds.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}
