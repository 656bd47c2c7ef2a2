package fr.caltanix.pwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;

import model.Friend;
import model.StateAccepted;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 6 to 11: the friend list and what its cards do. */
public class FriendListTest extends AppTestBase {

	private String[] alice;

	private FriendListActivity open() {
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		waitUntil(() -> list.findViewById(R.id.layout_progress_list_friend).getVisibility() == View.GONE);
		return list;
	}

	/** alice is logged in on this phone; each name has asked her (to be accepted or not). */
	private void friends(boolean accept, String... names) throws Exception {
		alice = headers(loggedIn("alice"));
		for (String name : names) {
			String[] other = headers(account(name));
			post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=alice", other);
			if (accept) {
				post(PwitProperties.SERVLET_URL_REPLY_FRIEND_REQUEST, "friend_id=" + other[1] + "&reply=accept", alice);
			}
		}
	}

	private static View card(FriendListActivity list, String username) {
		ListView listView = laidOutList(list);
		for (int i = 0; i < listView.getChildCount(); i++) {
			View card = listView.getChildAt(i);
			TextView title = (TextView) card.findViewById(R.id.card_header_inner_simple_title);
			if (username.equals(title.getText().toString())) {
				return card;
			}
		}
		return null;
	}

	private static String status(FriendListActivity list, String username) {
		return ((TextView) card(list, username).findViewById(R.id.friend_description)).getText().toString();
	}

	/** Opens the card's popup menu and clicks its item. */
	private static String menu(FriendListActivity list, String username, int item) {
		ViewGroup header = (ViewGroup) ((ViewGroup) card(list, username)).getChildAt(0);
		header.getChildAt(1).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem menuItem = popup.getMenu().getItem(item);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
		return menuItem.getTitle().toString();
	}

	private JSONArray backendList() throws Exception {
		return post(PwitProperties.SERVLET_URL_GETLISTFRIEND, "", alice).getJSONArray("data");
	}

	@Test
	public void savedFriendsShowAtOnceThenTheBackendsAreMerged() throws Exception {
		friends(false, "bob");
		Friend saved = new Friend();
		saved.setId(99);
		saved.setUsername("carol");
		saved.setState(new StateAccepted());
		SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
				.saveFriendList(new ArrayList<Friend>(Arrays.asList(saved)));

		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		assertTrue(card(list, "carol") != null);
		waitUntil(() -> card(list, "bob") != null);
		assertEquals(list.getString(R.string.requestedFriend), status(list, "bob"));
		assertEquals("", status(list, "carol"));
		int[] colors = list.getResources().getIntArray(R.array.friend_colors);
		assertEquals(colors[1], ((ColorDrawable) card(list, "bob").findViewById(R.id.im_card_rectangle_header)
				.getBackground()).getColor());
		assertFalse(list.findViewById(R.id.text_empty_friend).isShown());
	}

	@Test
	public void emptyListShowsItsTextAndALostSessionGoesBackToLogin() throws Exception {
		friends(false);
		FriendListActivity list = open();
		assertTrue(list.findViewById(R.id.text_empty_friend).isShown());

		server.stop();
		server = new server.PwitServer();
		server.start(new java.net.URL(PwitProperties.SERVLET_URL_LOGIN).getPort());
		FriendListActivity again = open();
		assertFalse(SessionManager.getInstance(again).isLoggedIn());
		next(again, LoginActivity.class);
	}

	@Test
	public void addFriendSendsTheRequestOrShowsTheCodeInTheDialog() throws Exception {
		friends(false, "bob");
		account("dave");
		FriendListActivity list = open();
		list.findViewById(R.id.button_floating_action).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView error = (TextView) dialog.findViewById(R.id.error_txtview);
		String[] names = { "nobody", "alice", "bob" };
		int[] codes = { R.string.username_not_existing, R.string.friend_with_yourself, R.string.already_friends };
		for (int i = 0; i < names.length; i++) {
			((EditText) dialog.findViewById(R.id.add_friendname)).setText(names[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitUntil(() -> error.isShown());
			assertEquals(list.getString(codes[i]), error.getText().toString());
			assertTrue(dialog.isShowing());
		}
		((EditText) dialog.findViewById(R.id.add_friendname)).setText("dave");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
		assertEquals(list.getString(R.string.pendingFriend), status(list, "dave"));
	}

	@Test
	public void blockThenUnblockRestoresThePreviousState() throws Exception {
		friends(true, "bob");
		FriendListActivity list = open();
		assertEquals(list.getString(R.string.action_block_friend), menu(list, "bob", 0));
		assertEquals(list.getString(R.string.blockedFriend), status(list, "bob"));
		waitUntil(() -> {
			try {
				return backendList().getJSONObject(0).getBoolean("blocked");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(list.getString(R.string.action_unblock_friend), menu(list, "bob", 0));
		assertEquals("", status(list, "bob"));
		waitUntil(() -> {
			try {
				return !backendList().getJSONObject(0).getBoolean("blocked");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void deleteRemovesAcceptedPendingAndRequestedFriends() throws Exception {
		friends(true, "bob");
		String[] carol = headers(account("carol"));
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=alice", carol);
		account("dave");
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=dave", alice);
		FriendListActivity list = open();
		for (String name : new String[] { "bob", "carol", "dave" }) {
			menu(list, name, 1);
			assertNull(card(list, name));
		}
		waitUntil(() -> {
			try {
				return backendList().length() == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void acceptDeclineAndCancelRequestsFromTheCards() throws Exception {
		friends(false, "bob", "carol");
		account("dave");
		post(PwitProperties.SERVLET_URL_ADDFRIEND, "friend_username=dave", alice);
		FriendListActivity list = open();

		card(list, "bob").performClick();
		card(list, "bob").findViewById(R.id.button_accept_friendship).performClick();
		assertEquals("", status(list, "bob"));
		assertTrue(card(list, "bob").findViewById(R.id.button_browse) != null);

		card(list, "carol").performClick();
		card(list, "carol").findViewById(R.id.button_decline_friendship).performClick();
		assertNull(card(list, "carol"));

		card(list, "dave").performClick();
		card(list, "dave").findViewById(R.id.button_cancel_friendship).performClick();
		assertNull(card(list, "dave"));

		waitUntil(() -> {
			try {
				JSONArray friends = backendList();
				return friends.length() == 1 && friends.getJSONObject(0).getString("status").equals("accepted");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
