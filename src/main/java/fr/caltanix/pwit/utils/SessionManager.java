package fr.caltanix.pwit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.caltanix.pwit.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Friend;
import model.FriendTypeAdapter;
import model.User;

/**
 * Process-wide singleton over the "WallitSession" preferences. It keeps the logged-in user in
 * memory and stores the friend list and the interstitial counter.
 */
public class SessionManager {

	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;
	GsonBuilder jsonBuilder;

	// Shared pref mode
	static final int PRIVATE_MODE = 0;

	static SessionManager instance = null;
	// Sharedpref file name
	public static final String PREF_NAME = "WallitSession";

	public static final int displayAddAtCount = 4;

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	// User name save (make variable public to access from outside)
	public static final String KEY_FIRSTNAME = "firstname";
	public static final String KEY_LASTNAME = "lastname";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_EMAIL = "mail";
	public static final String KEY_DATABASEID = "db_id";
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_INTERSTITIAL_ADD_COUNT = "interstitialCount";
	public static final String KEY_DEFAULT_WALLPAPER = "defaultWallpaper";

	private static final String KEY_FRIEND_LIST = "FriendList";

	User currentUser = null;

	// Constructor
	private SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
		currentUser = buildUserFromPref();
		jsonBuilder = new GsonBuilder()
				.registerTypeAdapter(Friend.class, new FriendTypeAdapter());
	}

	/**
	 * Only the first caller's context opens the preferences. Each call after that swaps in the new
	 * context, which is then used to start activities and send broadcasts.
	 */
	public static SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager(context);
		}
		instance.setContext(context);
		return instance;
	}

	private void setContext(Context context) {
		this._context = context;
	}

	/**
	 * Create shared preferences to store user details
	 * */
	public void createLoginSession(User user) {
		// Storing current user in session
		currentUser = user;
		// Storing login type
		this.editor.putInt(IS_LOGIN, user.authenticated());

		// Storing database id and names in shared preferences
		this.editor.putString(KEY_DATABASEID, String.valueOf(user.getId()));
		this.editor.putString(KEY_FIRSTNAME, user.getFirstname());
		this.editor.putString(KEY_LASTNAME, user.getLastname());

		// Storing loginName in shared preferences
		this.editor.putString(KEY_USERNAME, user.getUsername());

		// Storing email in shared preferences
		this.editor.putString(KEY_EMAIL, user.getMail());

		// storing session_id (token) in shared preferences
		this.editor.putString(KEY_SESSION_ID, user.getSession_id());

		// Reset interstitial count
		this.editor.putInt(KEY_INTERSTITIAL_ADD_COUNT, 0);

		// commit writes synchronously, so these values are on disk before the method returns.
		this.editor.commit();
	}

	public int getInterstitialCount() {
		return pref.getInt(KEY_INTERSTITIAL_ADD_COUNT, 0);

	}

	/**
	 * The count runs 0..displayAddAtCount and then wraps: with 4 it goes 0,1,2,3,4,0, so it
	 * returns to 0 every fifth call.
	 */
	public void incrementInterstitialCount() {
		int count = pref.getInt(KEY_INTERSTITIAL_ADD_COUNT, 0);
		if (count == displayAddAtCount)
			count = 0;
		else
			count++;
		this.editor.putInt(KEY_INTERSTITIAL_ADD_COUNT, count);
		this.editor.commit();
	}

	/**
	 * Check login method wil check user login status If false it will redirect user to login page Else do anything
	 * */
	public void checkLogin() {
		// Check login status
		if (!this.isLoggedIn()) {
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, LoginActivity.class);
			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			_context.startActivity(i);
		}
	}

	/**
	 * Rebuild user from pref
	 */
	private User buildUserFromPref() {
		User user = new User();

		user.setAuthenticated(pref.getInt(IS_LOGIN, 0));
		// Throws NumberFormatException if the stored id is not an integer; it is always written
		// with String.valueOf of an int.
		user.setId(Integer.parseInt((pref.getString(KEY_DATABASEID, "0"))));
		user.setMail(pref.getString(KEY_EMAIL, ""));
		user.setSession_id(pref.getString(KEY_SESSION_ID, ""));
		user.setLastname(pref.getString(KEY_LASTNAME, ""));
		user.setFirstname(pref.getString(KEY_FIRSTNAME, ""));
		user.setUsername(pref.getString(KEY_USERNAME, ""));

		return user;
	}

	/**
	 * Quick access to current user info
	 * 
	 * @return user
	 */
	public User getCurrentUSer() {
		// Read from preferences once, at construction. It is replaced only by createLoginSession,
		// and clearPrefs leaves it as it was.
		return currentUser;
	}

	/**
	 * Clear sharedPreference cells
	 */
	public void clearPrefs() {
		// Wipes every key, the friend list and interstitial count included.
		this.editor.clear();
		this.editor.commit();
	}

	/**
	 * Clear session details
	 * */
	public void logoutUser() {

		if (this.isLoggedIn()) {
			// These are read before clearPrefs because the login activity needs them in its
			// extras.
			int log_type = pref.getInt(IS_LOGIN, 0);
			String idDb = pref.getString(KEY_DATABASEID, "0");
			String sessionId = pref.getString(KEY_SESSION_ID, "");
			// Clearing all data from Shared Preferences
			clearPrefs();

			// After logout redirect user to Loing Activity
			Intent i = new Intent(_context, LoginActivity.class);
			i.putExtra("logout", String.valueOf(log_type));
			i.putExtra("idDb", idDb);
			i.putExtra("sessionId", sessionId);
			// Closing all the Activities and starting a new task
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Broadcasting logout event
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("fr.caltanix.wallit.ACTION_LOGOUT");
			_context.sendBroadcast(broadcastIntent);
			// Staring Login Activity
			_context.startActivity(i);

		}

	}

	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn() {
		// Both a nonzero login value and a non-empty session id are needed, so a stored login
		// without a token counts as logged out.
		return pref.getInt(IS_LOGIN, 0) != 0 && !"".equals(pref.getString(KEY_SESSION_ID, ""));
	}

	/**
	 * Local friend list saving
	 * 
	 * @param friendList
	 *            : list of friends
	 */
	public void saveFriendList(List<Friend> friendList) {
		// Does nothing when logged out, so the list is saved only for an active session.
		if (isLoggedIn()) {
			Gson gson = jsonBuilder.create();
			String jsonFriendList = gson.toJson(friendList);
			this.editor.putString(KEY_FRIEND_LIST, jsonFriendList);
			this.editor.commit();
		}
	}

	/**
	 * Getter for local saved friend list
	 * 
	 * @return preference saved friend list
	 */
	public ArrayList<Friend> loadFriendList() {
		// Never returns null; it gives an empty list when logged out or when nothing is saved.
		ArrayList<Friend> friendList = new ArrayList<Friend>();
		if (isLoggedIn()) {
			if (pref.contains(KEY_FRIEND_LIST)) {
				String jsonFriendList = pref.getString(KEY_FRIEND_LIST, null);
				if (jsonFriendList != null) {
					Gson gson = jsonBuilder.create();
					// The Friend adapter has to be registered in jsonBuilder, because Friend holds
					// a StateFriend that is written and read through FriendTypeAdapter.
					Friend[] friendsItem = gson.fromJson(jsonFriendList, Friend[].class);
					friendList = new ArrayList<Friend>(Arrays.asList(friendsItem));
				}
			}

		}
		return friendList;
	}
}
