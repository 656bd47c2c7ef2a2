/*
 * Covers starting and the session. MainActivity routes to LoginActivity or FriendListActivity
 * depending on the stored session, and login and registration show the backend outcome as toasts.
 * Google sign-in creates an account, and logout clears both the local session and the backend one.
 * Most steps wait for the next started activity, because the screens hand over after asynchronous
 * backend calls.
 */
package fr.caltanix.pwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: start, log in, Google sign-in, register, log out. */
public class StartAndSessionTest extends AppTestBase {

	/**
	 * Starts from the launcher intent with nobody logged in and expects the login screen.
	 */
	private LoginActivity startLoggedOut() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return next(main, LoginActivity.class);
	}

	@Test
	public void startLoggedOutShowsLoginAndKeepsTheWallpaper() throws Exception {
		// With an 8x8 wallpaper set, starting must leave a default wallpaper file behind.
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
				.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		LoginActivity login = startLoggedOut();
		assertTrue(login.findViewById(R.id.sign_in_btn_GP).isShown());
		assertTrue(new File(PwitProperties.DEFAULT_WALLPAPER_PATH).exists());
	}

	@Test
	public void startLoggedInShowsTheFriendList() throws Exception {
		loggedIn("alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The list title is the logged-in username.
		assertEquals("alice", next(main, FriendListActivity.class).getActionBar().getTitle());
	}

	@Test
	public void loginStoresTheSessionOrShowsTheCode() throws Exception {
		account("alice");
		LoginActivity login = startLoggedOut();
		type(login, R.id.username, "alice");
		// With no password the toast is already shown here, with no wait.
		login.goLogin(null);
		assertEquals(login.getString(R.string.bad_login_or_psw), ShadowToast.getTextOfLatestToast());

		type(login, R.id.password, "wrong");
		login.goLogin(null);
		// A wrong password is answered asynchronously, so this waits for the second toast.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(login.getString(R.string.bad_login_or_psw), ShadowToast.getTextOfLatestToast());

		type(login, R.id.password, "pw");
		// The right password stores the session and opens the list.
		login.goLogin(null);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(SessionManager.getInstance(login).isLoggedIn());
		next(login, FriendListActivity.class);
	}

	@Test
	public void googleSignInCreatesTheAccountWithType2() {
		LoginActivity login = startLoggedOut();
		// Tapping the Google button alone signs in as pwit.user and stores 2 in IsLoggedIn.
		login.findViewById(R.id.sign_in_btn_GP).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		next(login, FriendListActivity.class);
		assertEquals("pwit.user", SessionManager.getInstance(login).getCurrentUSer().getUsername());
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences(SessionManager.PREF_NAME, 0)
				.getInt("IsLoggedIn", 0));
	}

	@Test
	public void registerCreatesTheAccountOrShowsTheCode() throws Exception {
		account("taken");
		LoginActivity login = startLoggedOut();
		login.goRegister(null);
		RegisterActivity register = next(login, RegisterActivity.class);
		// Tries in order: a taken name, different passwords, an empty password, then a valid one;
		// each expects its own message.
		String[][] tries = { { "taken", "pw", "pw" }, { "new", "pw", "other" }, { "new", "", "" },
				{ "new", "pw", "pw" } };
		int[] messages = { R.string.username_already_exists, R.string.different_passwords,
				R.string.empty_password, R.string.register_succes };
		tryForm(register, () -> register.confirmRegister(null),
				new int[] { R.id.register_username, R.id.register_password, R.id.register_password2 }, tries, messages);
		// The new account can then log in, answering 52.
		assertEquals(52, post(PwitProperties.SERVLET_URL_LOGIN, "username=new&password=pw").getInt("message"));
	}

	@Test
	public void logoutClearsTheSessionAndTellsTheBackend() throws Exception {
		String[] headers = headers(loggedIn("alice"));
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		// Logout clears the session before the next screen is built and passes logout 3 to
		// LoginActivity.
		shadowOf(list).clickMenuItem(R.id.action_logout);
		assertFalse(SessionManager.getInstance(list).isLoggedIn());
		LoginActivity login = next(list, LoginActivity.class);
		assertEquals("3", login.getIntent().getStringExtra("logout"));
		// The old headers are polled until the backend's account check answers 1; the list must
		// also be finishing.
		waitUntil(() -> {
			try {
				return post(PwitProperties.SERVLET_URL_GOOGLE_CHECK_ACCOUNT, "", headers).getInt("message") == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(list.isFinishing());
	}
}
