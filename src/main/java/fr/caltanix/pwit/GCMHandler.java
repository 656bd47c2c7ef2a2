/*
 * Keeps this device's Google Cloud Messaging registration in step with the backend for the friend
 * list screen. It checks Play Services, reads a cached registration id from shared preferences,
 * and then either registers with Google in a background task or asks the backend whether it
 * already holds an id. The `regid` field is shared state: checkPlayServices and both AsyncTasks
 * write it, and sendRegistrationIdToBackend posts whatever value it holds at that moment. The
 * constructor must run first, because it loads PwitProperties and fills the static preference keys
 * and sender id. Outcomes are persisted by storeRegistrationId with a flag saying whether the
 * server accepted the id.
 */
package fr.caltanix.pwit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHandler {
    /**
     * These statics are assigned in the constructor, so they stay null until the first GCMHandler
     * is built.
     */
    private static String GCM_PREF;
	public static String PROPERTY_REG_ID;
	public static String PROPERTY_REG_DATE;
	private static String PROPERTY_APP_VERSION;
	private static String PROPERTY_REG_SAVED_IN_SERVER;
	private static int PLAY_SERVICES_RESOLUTION_REQUEST;
	private static String SENDER_ID;
	
	/**
	 * An empty string means no usable id. The async tasks overwrite it from background threads.
	 */
	String regid = "";
	GoogleCloudMessaging gcm;
	/**
	 * Set to true only when AsynCheckServerGCMId starts a re-registration, and cleared in
	 * AsynRegisterGCMId.onPostExecute. The direct registration started from checkPlayServices
	 * leaves it false.
	 */
	boolean isRegistering = false;
	FriendListActivity friendListActivity;
	
	public GCMHandler(FriendListActivity friendListActivity) {
		super();
		this.friendListActivity = friendListActivity;
		gcm = GoogleCloudMessaging.getInstance(friendListActivity);
		PwitProperties.loadProperties(friendListActivity);
		GCM_PREF = "WallitSession";
		PROPERTY_REG_ID = "registration_id";
		PROPERTY_REG_DATE = "registration_date";
		PROPERTY_REG_SAVED_IN_SERVER = "registration_sent";
		PROPERTY_APP_VERSION = "app_version";
		// Integer.parseInt throws NumberFormatException if the property is missing or is not
		// numeric.
		PLAY_SERVICES_RESOLUTION_REQUEST = Integer.parseInt(PwitProperties.APP_ID_PLAYSERVICE_REQUEST);
		SENDER_ID = PwitProperties.APP_ID_GOOGLE;
	}

	/**
	 * Returns regid as it stands synchronously: the cached id when no registration is needed, or
	 * "" when registration is needed. If Play Services is unavailable, it returns the field
	 * unchanged. The async tasks update regid later, so callers do not see the new id here.
	 */
	public String checkPlayServices(){
		if(this._checkPlayServices()){
			regid = this.getRegistrationId(
					this.friendListActivity);
			if(regid.isEmpty()){
				Log.i("GCM ID", "Registration needed");
				this.registerInBackground();
			}else{
				Log.i("GCM ID", "No registration needed");
				// A locally valid id is still checked against the server, which may have lost it.
				new AsynCheckServerGCMId().execute();
			}
		}
		return regid;
	}

    public boolean isRegistering() {
		return isRegistering;
	}

	/**
	 * A recoverable error shows Google's resolution dialog. An unrecoverable one finishes the
	 * activity. In both cases the method returns false, so no registration is attempted.
	 */
	private boolean _checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.friendListActivity);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this.friendListActivity,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("GCM", "This device is not supported.");
	            this.friendListActivity.finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * An id counts only if it is non-empty, was stored under the current versionCode, and is
	 * flagged as accepted by the server. Otherwise the method returns "". For example, an id
	 * stored under version 3 and read by version 4 yields "".
	 */
	public String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i("GCM", "Registration not found.");
	        return "";
	    }

	    // The MIN_VALUE default makes a missing version entry read as a version change.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i("GCM", "App version changed.");
	        return "";
	    }else if(! prefs.getBoolean(PROPERTY_REG_SAVED_IN_SERVER, false)){
	    	return "";
	    }
	    return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
	    return context.getSharedPreferences(GCM_PREF,
	            Context.MODE_PRIVATE);
	}

	/**
	 * A NameNotFoundException for the app's own package is rethrown unchecked, so callers never
	 * handle it.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private void registerInBackground() {
		new AsynRegisterGCMId().execute();
	}

	/**
	 * Writes the id, versionCode, today's yyyyMMdd date and the server flag in one synchronous
	 * commit. AsynRegisterGCMId compares that date with today to decide whether to reuse an id the
	 * server has not yet accepted.
	 */
	private void storeRegistrationId(Context context, String regId, boolean isSavedInServer) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i("GCM", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    String timeStamp = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE).format(new Date());
	    editor.putString(PROPERTY_REG_DATE, timeStamp);
	    editor.putBoolean(PROPERTY_REG_SAVED_IN_SERVER, isSavedInServer);
	    editor.commit();
	}
	
	/**
	 * Runs a blocking HTTP call on the calling thread, so it is called from doInBackground. It
	 * returns true only when the JSON reply has "success": true. A reply that is not JSON, or that
	 * lacks the key, leaves the result false.
	 */
	public boolean sendRegistrationIdToBackend(){
		CustomHTTPClient client = new CustomHTTPClient(PwitProperties.SERVLET_URL_POST_GCM_ID);
		client.addRequestParameter("gcm_id", regid);
		User logedUser = SessionManager.getInstance(friendListActivity).getCurrentUSer();
		client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_SESSIONID, logedUser.getSession_id());
		client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID, String.valueOf(logedUser.getId()));
		String retour = client.sendRequestS();
		boolean result = false;
		JSONObject responseObj;
		try {
			responseObj = new JSONObject(retour);
			result = responseObj.getBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Asks the backend whether the logged-in account already has a GCM id. If it does not, falls
	 * back to the local cache or re-registers.
	 */
	protected class AsynCheckServerGCMId extends AsyncTask<Void, Void, Boolean>{
		private int codeError = 0;
		@Override
		protected Boolean doInBackground(Void... params) {
			CustomHTTPClient client = new CustomHTTPClient(PwitProperties.SERVLET_URL_GOOGLE_CHECK_ACCOUNT);
			User logedUser = SessionManager.getInstance(friendListActivity).getCurrentUSer();
			client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_SESSIONID, logedUser.getSession_id());
			client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID, String.valueOf(logedUser.getId()));
			String retour = client.sendRequestS();
			JSONObject responseObj;
			Log.d("CHECK GCM", retour);
			boolean result = false;
			try {
				responseObj = new JSONObject(retour);
				result = responseObj.getBoolean("success");
				// This is read after "success", so a reply like {"success":true} with no "message"
				// key still returns true. The missing key is only logged through the
				// JSONException.
				codeError = responseObj.getInt("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			if(result){
				Log.d("GCM ID", "GCM is ok on server");
			}else {
				// The preferences are re-read here because AsynRegisterGCMId may have rewritten
				// them while this task ran.
				regid = getRegistrationId(
						friendListActivity);
				if(regid.isEmpty()){
					isRegistering = true;
					registerInBackground();
				}else {
					Log.d("GCM ID", "GCM id is not in server but exists in shared prefs");
				}
			}
		}
	}
	
	/**
	 * Shows a progress state, obtains a registration id from Google with retries, sends it to the
	 * backend, and stores it with the server-accepted flag. The activity's sync-failed view is
	 * then set from the outcome.
	 */
	protected class AsynRegisterGCMId extends AsyncTask<Void, Void, Boolean>{
    	/**
    	 * Delay before the first retry, doubled after each failed attempt, so with 5 attempts the
    	 * waits are 1 s, 2 s, 4 s and 8 s.
    	 */
    	long backoff = 1000;
    	/**
    	 * This counts every attempt, including the first one.
    	 */
    	int max_attempts = 5;
    	
    	@Override
    	protected void onPreExecute() {
    		friendListActivity.replaceButtonWithProgress(true);
    	}

		@Override
		protected Boolean doInBackground(Void... params) {
			String savedRegId = getGCMPreferences(friendListActivity).getString(PROPERTY_REG_ID, "");
			boolean savedInServer = getGCMPreferences(friendListActivity).getBoolean(PROPERTY_REG_SAVED_IN_SERVER, false);
			String today = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE).format(new Date());
			String savedDay = getGCMPreferences(friendListActivity).getString(PROPERTY_REG_DATE, "");
			String msg = "";
			Boolean retour = false;
			
			// register with Google unless a regId saved today is still waiting to be sent to the server
			if(savedRegId.isEmpty() || savedInServer || savedDay.compareTo(today) != 0){
				// for loop to try to register several times with exponential backoff
				for (int i = 1; i <= max_attempts; i++) {
					Log.d("GCM ID", "Attempt #" + i + " to register");
					try {
		                if (gcm == null) { // only 1 call to getInstance required
		                	Log.i("GCM", " call GoogleCloudMessaging");
		                    gcm = GoogleCloudMessaging.getInstance(friendListActivity);
		                }
		                // This call blocks. If it returns an empty string, no exception is thrown,
		                // so the loop moves to the next attempt without sleeping or doubling the
		                // backoff.
		                regid = gcm.register(SENDER_ID);
		                
		                if(!regid.isEmpty()){
		                	msg = "Registered to Google with id = " + regid;
		                	Log.d("GCM ID", msg);
		                	break;
		                }
		            } catch (IOException ex) {
		                msg = "Failed to register on attempt " + i + ":" + ex;
		                Log.e("GCM ID", msg);
		                // After the last failed attempt the task gives up without contacting the
		                // backend; the toast is raised on the UI thread.
		                if (i == max_attempts) {
		                	friendListActivity.runOnUiThread(new Runnable() {
		                		public void run() {
		                			Toast.makeText(friendListActivity, R.string.unable_gcm_register, Toast.LENGTH_LONG).show();
		                		}
		                	});
		                	// The task ends with false and the backend is never called, so
		                	// onPostExecute shows the sync-failed interface.
		                	return false;
		                }try {
		                    Log.d("GCM ID", "Sleeping for " + backoff + " ms before retry");
		                    Thread.sleep(backoff);
		                } catch (InterruptedException e1) {
		                    Log.d("GCM ID", "Thread interrupted: abort remaining retries!");
		                    // The interrupt flag is restored, because catching
		                    // InterruptedException clears it.
		                    Thread.currentThread().interrupt();
		                    return false;
		                }
		                // increase backoff exponentially
		                backoff *= 2;
		            }
				}
			}else{
				// An id saved today but not yet accepted by the server is only resent, which
				// avoids a new Google registration.
				regid = savedRegId;
				Log.d("GCM ID", "Retreive regID from preferences");
			}
			
			// If every attempt returned an empty id, the backend is skipped and the task returns
			// false.
			if(! regid.isEmpty()){
				Log.d("GCM ID", "Trying to send to backend");
				// registering in server
				if( sendRegistrationIdToBackend()){
					storeRegistrationId(friendListActivity, regid, true);
					Log.d("GCM ID", "Sent to backend successfully");
					retour = true;
				}else{
					// The id is stored with the flag false, so getRegistrationId rejects it. A run
					// later the same day reuses it and only resends it.
					storeRegistrationId(friendListActivity, regid, false);
					Log.d("GCM ID", "Sending to backend failed");
				}
			}
			return retour;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The sync-failed interface receives the negation of the result: a success hides it
			// and a failure shows it.
			isRegistering = false;
			if(result){
				friendListActivity.displaySyncFailedInterface(false);
			}else {
				friendListActivity.displaySyncFailedInterface(true);
			}
			friendListActivity.replaceButtonWithProgress(false);
		}

	}
}
