/*
 * Reaches the settings screen through the friend list menu. Each entry is opened by calling its
 * preference click listener directly, and the test then follows the activity it starts. The
 * default-wallpaper test keeps the activity controller, so pause and resume make the screen
 * refresh its icon after the stored file changes.
 */
package fr.caltanix.pwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.TextView;

import fr.caltanix.pwit.utils.PwitProperties;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 20 to 23: the settings, the default wallpaper, the password and the about screen. */
public class SettingsTest extends AppTestBase {

	/**
	 * Logs alice in, opens the list, clicks the settings menu item and returns the settings
	 * activity it starts.
	 */
	private UserSettingActivity settings() throws Exception {
		loggedIn("alice");
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_settings);
		return next(list, UserSettingActivity.class);
	}

	@SuppressWarnings("deprecation")
	private static <T extends Activity> T open(UserSettingActivity settings, String key, Class<T> type) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return next(settings, type);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsScreenHoldsItsFourEntries() throws Exception {
		UserSettingActivity settings = settings();
		// No default wallpaper is stored yet, so the entry has no icon; onlyWifi starts unchecked.
		assertNull(settings.findPreference("button_default_wallpaper").getIcon());
		assertNotNull(settings.findPreference("button_change_password"));
		assertNotNull(settings.findPreference("action_about"));
		assertFalse(((CheckBoxPreference) settings.findPreference("onlyWifi")).isChecked());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void chosenDefaultWallpaperIsStoredThenRemoved() throws Exception {
		// The controller is built before the login but set up only after it.
		ActivityController<UserSettingActivity> controller = Robolectric.buildActivity(UserSettingActivity.class);
		loggedIn("alice");
		UserSettingActivity settings = controller.setup().get();
		SetDefaultWallpaperActivity chooser = open(settings, "button_default_wallpaper",
				SetDefaultWallpaperActivity.class);
		// Picking starts a gallery request; returning a file URI stores the picture at
		// DEFAULT_WALLPAPER_PATH.
		chooser.pickDefaultWallpaper(null);
		Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(SendWallpaperTest.image("default.png"))));
		File stored = new File(PwitProperties.DEFAULT_WALLPAPER_PATH);
		assertTrue(stored.length() > 0);
		// Pause and resume refresh the entry, whose icon now shows; after removal both the file
		// and the icon are gone.
		controller.pause().resume();
		assertNotNull(settings.findPreference("button_default_wallpaper").getIcon());

		chooser.removeDefaultWallpaper(null);
		assertFalse(stored.exists());
		controller.pause().resume();
		assertNull(settings.findPreference("button_default_wallpaper").getIcon());
	}

	@Test
	public void changePasswordClosesOnlyWhenTheBackendAgrees() throws Exception {
		ChangePasswordActivity change = open(settings(), "button_change_password", ChangePasswordActivity.class);
		// Each row fills the old, new and repeated password and expects the matching message; only
		// the last row succeeds.
		String[][] tries = { { "bad", "new", "new" }, { "pw", "", "" }, { "pw", "new", "other" }, { "pw", "new", "new" } };
		int[] messages = { R.string.bad_old_psw, R.string.empty_password, R.string.not_same_psw, R.string.psw_updated };
		tryForm(change, () -> change.confirmChangePassword(null),
				new int[] { R.id.last_password_input, R.id.new_password_1_input, R.id.new_password_2_input }, tries,
				messages);
		// Logging in with the new password then answers 52.
		assertEquals(52, post(PwitProperties.SERVLET_URL_LOGIN, "username=alice&password=new").getInt("message"));
	}

	@Test
	public void aboutShowsTheNameAndVersion() throws Exception {
		AboutActivity about = open(settings(), "action_about", AboutActivity.class);
		// The shown version is the version string formatted with 1.0.
		assertEquals(about.getString(R.string.version, "1.0"),
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}
}
