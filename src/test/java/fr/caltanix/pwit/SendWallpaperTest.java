/*
 * Sends a picture to bob through the friend list in three ways: from the gallery picker, from an
 * image shared by another app, and from a shared link whose page a local HTTP server serves.
 * friendsWithBob sets up the friendship and, optionally, bob's GCM id. The server's recorded
 * pushes show whether a picture went out. The image helper is also used by the push and settings
 * tests.
 */
package fr.caltanix.pwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fr.caltanix.pwit.utils.PwitProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 14: a wallpaper sent to a friend, picked in the gallery or shared by another app. */
public class SendWallpaperTest extends AppTestBase {

	private String[] bob;

	/** alice is logged in, friends with bob, whose phone has a GCM id unless offline. */
	private void friendsWithBob(boolean bobOnline) throws Exception {
		String[] alice = headers(loggedIn("alice"));
		bob = headers(account("bob"));
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=alice", bob);
		post(PwitProperties.SERVLET_URL_REPLY_FRIEND_REQUEST, "friend_id=" + bob[1] + "&reply=accept", alice);
		if (bobOnline) {
			post(PwitProperties.SERVLET_URL_POST_GCM_ID, "gcm_id=bob-phone", bob);
		}
	}

	/**
	 * A 40x30 red PNG in the app cache dir, overwriting any file of the same name; other tests
	 * recognise it by its width of 40.
	 */
	static File image(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Waits until the adapter holds bob alone, then returns the first laid-out row.
	 */
	private static View bobsCard(FriendListActivity list) {
		waitUntil(() -> ((ListView) list.findViewById(R.id.friend_list)).getCount() == 1);
		return laidOutList(list).getChildAt(0);
	}

	@Test
	public void browsedImageIsSentToTheFriend() throws Exception {
		friendsWithBob(false);
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		View card = bobsCard(list);
		// Tapping the card shows its buttons; browse then starts the picker for a result.
		card.performClick();
		card.findViewById(R.id.button_browse).performClick();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning a file URI as the picked data opens ValidationActivity for bob.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image("pick.png"))));

		ValidationActivity validation = next(list, ValidationActivity.class);
		View send = validation.findViewById(R.id.button_sendImage);
		assertEquals("Pwit bob", ((TextView) send).getText().toString());
		// bob has no GCM id yet, so the send fails with the offline toast and the button is
		// enabled again.
		validation.sendImage(send);
		waitUntil(() -> send.isEnabled());
		assertEquals(validation.getString(R.string.friend_offline), ShadowToast.getTextOfLatestToast());

		post(PwitProperties.SERVLET_URL_POST_GCM_ID, "gcm_id=bob-phone", bob);
		validation.sendImage(send);
		// Once bob has an id, the send finishes with RESULT_OK and the last push names picture 1.
		waitUntil(() -> validation.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(validation).getResultCode());
		assertEquals("1", server.pushes.get(server.pushes.size() - 1).get("picture_id"));
	}

	@Test
	public void onlyWifiSettingRefusesToSendOnMobileData() throws Exception {
		friendsWithBob(true);
		Context app = RuntimeEnvironment.getApplication();
		// onlyWifi is on while the active network is a connected mobile one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlyWifi", true).commit();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		model.Friend friend = fr.caltanix.pwit.utils.ToUserAdapter
				.jSonStringToFriend("{\"id\":\"" + bob[1] + "\",\"username\":\"bob\",\"status\":\"accepted\"}");
		// ValidationActivity is started directly with the imageUri and friend extras the list
		// would pass.
		ValidationActivity validation = Robolectric.buildActivity(ValidationActivity.class,
				new Intent().putExtra("imageUri", Uri.fromFile(image("a.png"))).putExtra("friend", friend))
				.setup().get();
		validation.sendImage(null);
		assertEquals(validation.getString(R.string.no_internet_no_data), ShadowToast.getTextOfLatestToast());
		// No push carrying a picture_id may have been sent.
		assertTrue(server.pushes.stream().noneMatch(push -> push.containsKey("picture_id")));
	}

	/**
	 * Starts MainActivity with the share intent and expects it to hand over to the friend list.
	 */
	private FriendListActivity share(Intent send) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return next(main, FriendListActivity.class);
	}

	@Test
	public void sharedImageGoesToTheTappedFriendAndTheListCloses() throws Exception {
		friendsWithBob(true);
		File file = image("shared.png");
		FriendListActivity list = share(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		// In share mode the floating action button is hidden, and tapping a card goes straight to
		// validation with the shared URI.
		assertFalse(list.findViewById(R.id.button_floating_action).isShown());
		bobsCard(list).performClick();
		Intent validation = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(file), validation.getParcelableExtra("imageUri"));
		// An OK result from validation must close the list.
		shadowOf(list).receiveResult(validation, Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void sharedLinkImageIsDownloadedOrRefused() throws Exception {
		friendsWithBob(true);
		byte[] png = Files.readAllBytes(image("page.png").toPath());
		// Port 0 picks a free port. The page path answers with an img of class badge-item-img
		// pointing at /img.png, /img.png answers with the PNG, and any other path answers with an
		// empty page.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + site.getAddress().getPort();
		site.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().equals("/9gag.com/gag/a1");
			byte[] body = page ? ("<html><img class=\"badge-item-img\" src=\"" + base + "/img.png\"></html>").getBytes()
					: exchange.getRequestURI().getPath().equals("/img.png") ? png : "<html></html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		try {
			FriendListActivity list = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, base + "/9gag.com/gag/a1"));
			// The downloaded picture reaches the list as sharedImageUri, under the app's image
			// storage path.
			Uri saved = (Uri) list.getIntent().getExtras().get("sharedImageUri");
			assertTrue(saved.getPath().startsWith(PwitProperties.IMAGE_STORAGE_PATH));
			assertTrue(new File(saved.getPath()).length() > 0);

			// A page with no matching image ends in the not-an-image toast.
			share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
					base + "/9gag.com/gag/none"));
			assertEquals("Ce fichier n'est pas une image", ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			site.stop(0);
		}
	}
}
