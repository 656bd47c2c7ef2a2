/*
 * Stand-in for Google Analytics (not served): hits are dropped.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void send(Map<String, String> hit) {
	}
}
