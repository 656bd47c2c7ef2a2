/*
 * Loads the app's configuration once from the bundled pwit.properties asset into public static
 * fields that other classes read directly. Each servlet URL is the shared "servlet" base value
 * with an endpoint path appended. Header key names and app identifiers are copied as they are, and
 * the image paths are built from external storage. Every loaded field starts as null, so
 * loadProperties must succeed before any of them is read.
 */
package fr.caltanix.pwit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PwitProperties {

	public static String SERVLET_URL_LOGIN = null;
	public static String SERVLET_URL_LOGOUT = null;
	public static String SERVLET_URL_ADDFRIEND = null;
	public static String SERVLET_URL_GETLISTFRIEND = null;
	public static String SERVLET_URL_REGISTER = null;
	public static String SERVLET_URL_GETPICTURE = null;
	public static String SERVLET_URL_POSTPICTURE = null;
	public static String SERVLET_URL_POST_GCM_ID = null;
	public static String SERVLET_URL_REPLY_FRIEND_REQUEST = null;
	public static String SERVLET_URL_UPDATE_FRIEND_REQUEST = null;
	public static String SERVLET_URL_UPDATE_ACCOUNT = null;
	public static String SERVLET_URL_GOOGLE_SIGN_IN = null;
	public static String SERVLET_URL_GOOGLE_CHECK_ACCOUNT = null;

	public static String SERVLET_KEY_HEADER_ID = null;
	public static String SERVLET_KEY_HEADER_SESSIONID = null;

	public static String APP_ID_GOOGLE = null;
	public static String APP_ID_FACEBOOK = null;
	public static String APP_ID_PLAYSERVICE_REQUEST = null;
	public static String APP_ID_VERSION = null;

	public static String IMAGE_STORAGE_PATH = null;
	public static String DEFAULT_WALLPAPER_PATH = null;

	/**
	 * Fixed when the class loads; this array is not read from the properties file.
	 */
	public static String[] TESTS_DEVICE_LIST = { "78D62D56248CF843B1F960A9BF99C561", "37605B6BD5C3EA5324A164C569D1E0E2",
			"237BAD8755AAC67E41F654F73BB6E7C6", "B8C7EB94EA857F560BA3097134A2E95A" };

	/**
	 * Set only after every field has been assigned, so a failed load leaves it false and the next
	 * call retries from the start.
	 */
	private static boolean loaded = false;

	/**
	 * Returns true if the properties were already loaded or load now, and false only when the
	 * asset cannot be opened, read or closed; those steps come before any assignment, so a failure
	 * leaves the fields untouched.
	 */
	public static boolean loadProperties(Context context) {
		boolean success = true;
		if (!loaded) {
			AssetManager am = context.getResources().getAssets();
			InputStream inputStream;
			try {
				inputStream = am.open("pwit.properties");
				Properties properties = new Properties();
				properties.load(inputStream);
				inputStream.close();
				// A missing key defaults to "" and no separator is inserted, so base "B/" with
				// servlet.login "login" gives "B/login", while a missing endpoint yields the bare
				// base.
				String servletBaseUrl = properties.getProperty("servlet", "");
				SERVLET_URL_LOGIN = servletBaseUrl + properties.getProperty("servlet.login", "");
				SERVLET_URL_LOGOUT = servletBaseUrl + properties.getProperty("servlet.logout", "");
				SERVLET_URL_ADDFRIEND = servletBaseUrl + properties.getProperty("servlet.addfriend", "");
				SERVLET_URL_GETLISTFRIEND = servletBaseUrl + properties.getProperty("servlet.getlistfriend", "");
				SERVLET_URL_REGISTER = servletBaseUrl + properties.getProperty("servlet.register", "");
				SERVLET_URL_GETPICTURE = servletBaseUrl + properties.getProperty("servlet.getpicture", "");
				SERVLET_URL_POSTPICTURE = servletBaseUrl + properties.getProperty("servlet.postpicture", "");
				SERVLET_URL_POST_GCM_ID = servletBaseUrl + properties.getProperty("servlet.postgcmid", "");
				SERVLET_URL_REPLY_FRIEND_REQUEST = servletBaseUrl
						+ properties.getProperty("servlet.replyfriendrequest", "");
				SERVLET_URL_UPDATE_FRIEND_REQUEST = servletBaseUrl + properties.getProperty("servlet.updatefriend", "");
				SERVLET_URL_UPDATE_ACCOUNT = servletBaseUrl + properties.getProperty("servlet.updateaccout", "");
				SERVLET_URL_GOOGLE_SIGN_IN = servletBaseUrl + properties.getProperty("servlet.googlesignin", "");
				SERVLET_URL_GOOGLE_CHECK_ACCOUNT = servletBaseUrl + properties.getProperty("servlet.checkaccount", "");

				// Header key names and app identifiers are stored without the base prefix.
				SERVLET_KEY_HEADER_ID = properties.getProperty("servlet.keys.header.id", "");
				SERVLET_KEY_HEADER_SESSIONID = properties.getProperty("servlet.keys.header.sessionid", "");

				APP_ID_GOOGLE = properties.getProperty("app.id.google", "");
				APP_ID_FACEBOOK = properties.getProperty("app.id.facebook", "");
				APP_ID_PLAYSERVICE_REQUEST = properties.getProperty("app.id.playservicerequest", "");
				APP_ID_VERSION = properties.getProperty("app.id.version", "");

				// Not configurable: always the "Pwit" folder under the external storage root.
				IMAGE_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ "Pwit";
				File storageDir = new File(IMAGE_STORAGE_PATH);
				// The folder is created and the broadcast sent only when the folder is absent; the
				// path fields are assigned whether or not mkdirs succeeds.
				if (!storageDir.exists()) {
					storageDir.mkdirs();
					// Asks the media scanner to index the new folder.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
							.fromFile(storageDir)));
				}
				// Only a path is computed here; nothing in this method creates the file.
				DEFAULT_WALLPAPER_PATH = IMAGE_STORAGE_PATH + File.separator + "defaultWallpaper.png";

				loaded = true;
			} catch (IOException e) {
				// The failure is reported on stderr and success becomes false; loaded stays false.
				System.err.println("Failed to open server property file");
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}
}
