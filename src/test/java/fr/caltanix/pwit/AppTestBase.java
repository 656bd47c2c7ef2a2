package fr.caltanix.pwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;
import fr.caltanix.pwit.utils.ToUserAdapter;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.PwitServer;

/**
 * Starts the backend replacement for each test, with the app's process state as new.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PwitServer server;

	@Before
	public void startServer() throws Exception {
		reset(SessionManager.class, "instance", null);
		reset(PwitProperties.class, "loaded", false);
		PwitProperties.loadProperties(RuntimeEnvironment.getApplication());
		server = new PwitServer();
		server.start(new URL(PwitProperties.SERVLET_URL_LOGIN).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void reset(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Posts a form to the backend replacement, as another user's phone would. */
	protected static JSONObject post(String url, String form, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers and logs in an account on the backend, as another phone would; its user data. */
	protected static JSONObject account(String username) throws Exception {
		post(PwitProperties.SERVLET_URL_REGISTER, "username=" + username + "&mail=" + username
				+ "@pwit.fr&password=pw&password2=pw");
		return post(PwitProperties.SERVLET_URL_LOGIN, "username=" + username + "&password=pw")
				.getJSONObject("data");
	}

	protected static String[] headers(JSONObject user) throws Exception {
		return new String[] { "id", user.getString("id"), "session_id", user.getString("session_id") };
	}

	/** Registers the account and stores its session in the app, as a login does. */
	protected static JSONObject loggedIn(String username) throws Exception {
		JSONObject user = account(username);
		model.User session = ToUserAdapter.jSonStringToUser(user.toString());
		session.setAuthenticated(3);
		SessionManager.getInstance(RuntimeEnvironment.getApplication()).createLoginSession(session);
		return user;
	}

	/** Types the text into the activity's field, as a user would. */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Types each try into the form's fields and confirms it: each try shows its message, and only
	 * the last one closes the form.
	 */
	protected static void tryForm(Activity form, Runnable confirm, int[] fields, String[][] tries, int[] messages) {
		for (int i = 0; i < tries.length; i++) {
			for (int field = 0; field < fields.length; field++) {
				type(form, fields[field], tries[i][field]);
			}
			confirm.run();
			int shown = i + 1;
			waitUntil(() -> ShadowToast.shownToastCount() == shown);
			assertEquals(form.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(i == tries.length - 1, form.isFinishing());
		}
	}

	/** The friend list's cards, the list laid out as on a screen. */
	protected static ListView laidOutList(FriendListActivity list) {
		ListView listView = (ListView) list.findViewById(R.id.friend_list);
		listView.measure(0, 0);
		listView.layout(0, 0, 480, 4000);
		return listView;
	}

	/** The activity that `from` started last, created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
