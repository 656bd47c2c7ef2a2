/*
 * Checks the push path end to end: alice is logged in on this device, and bob acts through direct
 * backend posts. deliverLastPush replays the newest push the test server recorded as a GCM
 * broadcast and runs the service that broadcast starts. Each test then waits for the notification
 * with a fixed id (0 for a friend request, 1 for an accepted request, 2 for a received wallpaper)
 * and fires one of its actions or checks the friend list, the wallpaper or the backend.
 */
package fr.caltanix.pwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import fr.caltanix.pwit.utils.BitmapUtilities;
import fr.caltanix.pwit.utils.PwitProperties;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 15 to 19: GCM pushes, their notifications and the push registration. */
public class PushTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Request headers per user; index 1 is sent as the user id and index 3 as the session id, as
	 * the upload below shows.
	 */
	private String[] alice;
	private String[] bob;

	/** alice on this phone, bob on another; the GCM message to alice is delivered to the app. */
	private void aliceAndBob() throws Exception {
		alice = headers(loggedIn("alice"));
		bob = headers(account("bob"));
	}

	private void deliverLastPush() {
		// Each field of the recorded push becomes a string extra of a GCM receive intent.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Map.Entry<String, String> entry : server.pushes.get(server.pushes.size() - 1).entrySet()) {
			message.putExtra(entry.getKey(), entry.getValue());
		}
		app.sendBroadcast(message);
		// Idling lets the broadcast reach its receiver, which must start GcmIntentService;
		// Robolectric only records that start, so the service is built and given a start command
		// here.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
	}

	private Notification notification(int id) {
		// The notification is posted from the service's work, so this polls until the given id
		// shows up.
		waitUntil(() -> shadowOf(notifications).getNotification(id) != null);
		return shadowOf(notifications).getNotification(id);
	}

	private long count(String call) {
		return server.calls.stream().filter(call::equals).count();
	}

	/**
	 * Counts laid-out child views, so it reflects what the list shows rather than the adapter
	 * size.
	 */
	private static int cards(FriendListActivity list) {
		return laidOutList(list).getChildCount();
	}

	private JSONArray backendList() throws Exception {
		return post(PwitProperties.SERVLET_URL_GETLISTFRIEND, "", alice).getJSONArray("data");
	}

	@Test
	public void friendRequestIsNotifiedAndItsAcceptActionReachesTheBackend() throws Exception {
		aliceAndBob();
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		// Waits for the list to post alice's GCM id before bob's request, so that request has an
		// id to be pushed to.
		waitUntil(() -> server.calls.contains("postgcmid"));
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=alice", bob);
		deliverLastPush();
		Notification request = notification(0);
		assertEquals("bob " + app.getString(R.string.notif_add_you), shadowOf(request).getContentText());
		waitUntil(() -> cards(list) == 1);

		// Action 0 accepts: the notification must go away and the backend entry become accepted,
		// while the list still shows one card.
		request.actions[0].actionIntent.send();
		waitUntil(() -> shadowOf(notifications).getNotification(0) == null);
		waitUntil(() -> {
			try {
				return backendList().getJSONObject(0).getString("status").equals("accepted");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(1, cards(list));
		// Every app broadcast with the app's action prefix and no explicit component must be
		// limited to the app's package.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().startsWith("fr.caltanix.wallit.") && sent.getComponent() == null)
				assertEquals(app.getPackageName(), sent.getPackage());
		}
	}

	@Test
	public void declineActionRefusesTheRequest() throws Exception {
		aliceAndBob();
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=alice", bob);
		deliverLastPush();
		// Action 1 declines, which leaves alice's backend list empty.
		notification(0).actions[1].actionIntent.send();
		waitUntil(() -> {
			try {
				return backendList().length() == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void acceptedRequestIsNotifiedAndUpdatesTheList() throws Exception {
		aliceAndBob();
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=bob", alice);
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		waitUntil(() -> cards(list) == 1);
		post(PwitProperties.SERVLET_URL_REPLY_FRIEND_REQUEST, "friend_id=" + alice[1] + "&reply=accept", bob);
		deliverLastPush();
		assertEquals("bob " + app.getString(R.string.notif_accepted_you),
				shadowOf(notification(1)).getContentText());
		ListView listView = (ListView) list.findViewById(R.id.friend_list);
		// Waits for the push to refresh the first card's friend to status id 0.
		waitUntil(() -> ((fr.caltanix.pwit.cards.CardFriend) listView.getAdapter().getItem(0)).getFriend()
				.getStatusId() == 0);
	}

	@Test
	public void receivedWallpaperIsSetAndItsResetPutsTheDefaultBack() throws Exception {
		aliceAndBob();
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=alice", bob);
		post(PwitProperties.SERVLET_URL_REPLY_FRIEND_REQUEST, "friend_id=" + bob[1] + "&reply=accept", alice);
		// alice's GCM id is posted directly, so the server pushes to her without the list being
		// opened.
		post(PwitProperties.SERVLET_URL_POST_GCM_ID, "gcm_id=alice-phone", alice);
		File picture = SendWallpaperTest.image("sent.png");
		File defaultWallpaper = new File(PwitProperties.DEFAULT_WALLPAPER_PATH);
		// A 7-pixel-wide default wallpaper, so the width tells it apart from the 40-pixel sent
		// picture.
		BitmapUtilities.saveBitmapToFile(app, defaultWallpaper, Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888),
				false);

		java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL(
				PwitProperties.SERVLET_URL_POSTPICTURE).openConnection();
		upload.setDoOutput(true);
		// Hand-built multipart body with boundary XX: a friendid field naming alice, then the
		// picture as userfile.
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		upload.setRequestProperty("id", bob[1]);
		upload.setRequestProperty("session_id", bob[3]);
		upload.getOutputStream().write(("--XX\r\nContent-Disposition: form-data; name=\"friendid\"\r\n\r\n" + alice[1]
				+ "\r\n--XX\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"a.png\"\r\n\r\n")
				.getBytes());
		upload.getOutputStream().write(java.nio.file.Files.readAllBytes(picture.toPath()));
		upload.getOutputStream().write("\r\n--XX--\r\n".getBytes());
		assertTrue(new String(upload.getInputStream().readAllBytes()).contains("81"));

		deliverLastPush();
		Notification received = notification(2);
		WallpaperManager wallpaper = WallpaperManager.getInstance(app);
		// Width 40 means the received picture is now the system wallpaper; resetting it through
		// action 0 must bring back the 7-pixel default.
		assertEquals(40, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		received.actions[0].actionIntent.send();
		waitUntil(() -> shadowOf(notifications).getNotification(2) == null);
		assertEquals(7, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}

	@Test
	public void registrationIdIsPostedOrTheOutOfSyncBarShows() throws Exception {
		aliceAndBob();
		// With gcm.regid empty the out-of-sync bar must appear; the property is cleared in finally
		// so later tests do not see it, even if the wait times out.
		System.setProperty("gcm.regid", "");
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		View outOfSync = list.findViewById(R.id.out_of_sync_layout);
		try {
			waitUntil(() -> outOfSync.isShown());
		} finally {
			System.clearProperty("gcm.regid");
		}
		// Refresh must hide the bar, make the backend account check answer 130 and leave a
		// registration id stored in WallitSession.
		list.findViewById(R.id.button_floating_action_refresh).performClick();
		waitUntil(() -> !outOfSync.isShown());
		assertEquals(130, post(PwitProperties.SERVLET_URL_GOOGLE_CHECK_ACCOUNT, "", alice).getInt("message"));
		assertFalse(app.getSharedPreferences("WallitSession", 0).getString(GCMHandler.PROPERTY_REG_ID, "").isEmpty());

		// A second list opening checks the account again but, with the id already stored, must not
		// post it again.
		long checks = count("checkaccount");
		long posts = count("postgcmid");
		Robolectric.buildActivity(FriendListActivity.class).setup();
		waitUntil(() -> count("checkaccount") > checks);
		assertEquals(posts, count("postgcmid"));
	}
}
