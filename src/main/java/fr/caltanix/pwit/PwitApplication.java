package fr.caltanix.pwit;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Gives the classes that have no context of their own the application's one, and the analytics
 * tracker.
 */
public class PwitApplication extends Application {

	private static final String TRACKING_ID = "UA-XXXXXXXX-X";

	private static Context context;
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContextStatic() {
		return context;
	}

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return tracker;
	}
}
