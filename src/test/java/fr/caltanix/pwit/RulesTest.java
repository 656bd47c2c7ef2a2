/*
 * Checks the model and helpers directly, logging in first where they touch storage or the backend.
 * It covers mapping server statuses to friend states and keeping a blocked friend's previous state
 * through preferences and a Parcel. It also covers unblocking, the links DecodeUrl accepts, the
 * login flag and interstitial counter, and when a stored GCM id still counts.
 */
package fr.caltanix.pwit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import fr.caltanix.pwit.utils.DecodeUrl;
import fr.caltanix.pwit.utils.SessionManager;
import fr.caltanix.pwit.utils.ToUserAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import model.Friend;
import model.StateBlock;
import model.StateFriend;
import model.StatePending;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: parsing friends, storing them, links, session and GCM id checks. */
public class RulesTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a friend JSON with id 7 and username bob; blocked is written as the string true or
	 * false.
	 */
	private static Friend friend(String status, boolean blocked) throws Exception {
		return ToUserAdapter.jSonStringToFriend("{\"id\":\"7\",\"username\":\"bob\",\"status\":\"" + status
				+ "\",\"blocked\":\"" + blocked + "\"}");
	}

	@Test
	public void serverStatusesMapToStates() throws Exception {
		// The case of the status does not matter, and an unknown one gives STATE_ERROR; blocked
		// overrides the status while keeping it as the previous state.
		assertEquals(StateFriend.STATE_ACCEPTED, friend("Accepted", false).getStatusId());
		assertEquals(StateFriend.STATE_PENDING, friend("pending", false).getStatusId());
		assertEquals(StateFriend.STATE_REQUESTED, friend("requested", false).getStatusId());
		assertEquals(StateFriend.STATE_ERROR, friend("other", false).getStatusId());
		Friend blocked = friend("requested", true);
		assertEquals(StateFriend.STATE_BLOCKED, blocked.getStatusId());
		assertEquals(StateFriend.STATE_REQUESTED, blocked.getPreviousState().getStateId());
		try {
			// A friend with no status must make the parser throw.
			ToUserAdapter.jSonStringToFriend("{\"id\":\"7\",\"username\":\"bob\"}");
			fail("a friend without status must be refused");
		} catch (Exception expected) {
		}
	}

	@Test
	public void blockedFriendAndItsPreviousStateSurviveSavingAndParcelling() throws Exception {
		loggedIn("alice");
		SessionManager session = SessionManager.getInstance(app);
		session.saveFriendList(new ArrayList<Friend>(Arrays.asList(friend("pending", true))));
		Friend loaded = session.loadFriendList().get(0);
		assertEquals(StateFriend.STATE_BLOCKED, loaded.getStatusId());
		assertEquals(StateFriend.STATE_PENDING, loaded.getPreviousState().getStateId());
		// An older stored shape, with a numeric id, a mail and no status, must still load.
		app.getSharedPreferences(SessionManager.PREF_NAME, 0).edit()
				.putString("FriendList", "[{\"id\":7,\"mail\":\"b@x.fr\",\"username\":\"bob\"}]").commit();
		assertEquals("bob", session.loadFriendList().get(0).getUsername());

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(loaded, 0);
		// Rewinds the parcel so reading starts at the written friend.
		parcel.setDataPosition(0);
		Friend copy = parcel.readParcelable(Friend.class.getClassLoader());
		assertEquals(loaded, copy);
		assertEquals(StateFriend.STATE_PENDING, copy.getPreviousState().getStateId());
	}

	@Test
	public void unblockWithoutRememberedStateStaysBlocked() throws Exception {
		loggedIn("alice");
		Friend friend = friend("accepted", false);
		// A block with no remembered state has nothing to return to, so toggling keeps the friend
		// blocked.
		friend.setState(new StateBlock((StateFriend) null));
		friend.onToggleBlock();
		assertEquals(StateFriend.STATE_BLOCKED, friend.getStatusId());
		friend.setState(new StateBlock(new StatePending()));
		// With pending remembered, toggling restores it and drops the previous state; the wait
		// expects at least two updatefriend calls, one per toggle.
		friend.onToggleBlock();
		assertEquals(StateFriend.STATE_PENDING, friend.getStatusId());
		assertNull(friend.getPreviousState());
		waitUntil(() -> server.calls.stream().filter("updatefriend"::equals).count() >= 2);
	}

	@Test
	public void onlyNinegagAndDropboxLinksAreDecoded() {
		// The scheme is swapped (https to http for 9GAG, http to https for Dropbox), and each link
		// is paired with a selector and an attribute; other hosts give null and a not-compatible
		// toast.
		assertArrayEquals(new String[] { "http://9GAG.com/gag/a1", "img[class=badge-item-img]", "src" },
				DecodeUrl.decodeString("https://9GAG.com/gag/a1", app));
		assertArrayEquals(new String[] { "https://www.dropbox.com/s/x/p.png", "img[class=content-shadow]", "src" },
				DecodeUrl.decodeString("http://www.dropbox.com/s/x/p.png", app));
		assertNull(DecodeUrl.decodeString("https://example.com/p.png", app));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cette application n'est pas compatible"));
	}

	@Test
	public void loggedInNeedsASessionIdAndTheAdCountWraps() throws Exception {
		SessionManager session = SessionManager.getInstance(app);
		SharedPreferences prefs = app.getSharedPreferences(SessionManager.PREF_NAME, 0);
		// A non-zero IsLoggedIn alone is not enough; a session id must also be stored.
		prefs.edit().putInt("IsLoggedIn", 3).commit();
		assertFalse(session.isLoggedIn());
		prefs.edit().putString(SessionManager.KEY_SESSION_ID, "s").commit();
		assertTrue(session.isLoggedIn());

		int[] counts = new int[6];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = session.getInterstitialCount();
			session.incrementInterstitialCount();
		}
		// Six reads show the counter running from 0 to 4 and wrapping back to 0.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 0 }, counts);
	}

	@Test
	public void storedRegistrationIdCountsOnlyForThisVersionAndOnceOnTheServer() throws Exception {
		loggedIn("alice");
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		waitUntil(() -> server.calls.contains("postgcmid"));
		GCMHandler handler = list.gcmHandler;
		String id = handler.getRegistrationId(list);
		assertFalse(id.isEmpty());

		SharedPreferences prefs = app.getSharedPreferences(SessionManager.PREF_NAME, 0);
		// The stored id counts only while registration_sent is true and app_version is the current
		// one; otherwise an empty string is returned.
		prefs.edit().putBoolean("registration_sent", false).commit();
		assertEquals("", handler.getRegistrationId(list));
		prefs.edit().putBoolean("registration_sent", true).putInt("app_version", 0).commit();
		assertEquals("", handler.getRegistrationId(list));
	}
}
