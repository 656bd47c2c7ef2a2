/*
 * Shows the logged-in user's friends as expandable cards. The list is first filled from the copy
 * kept by SessionManager, then merged with the list fetched from the server by AsyncLoadFriend.
 * Each card comes from friendToCard, which also registers this activity as an observer of its
 * Friend, so update can redraw that card when the friend changes. Broadcast receivers, registered
 * in onStart and unregistered in onStop, close the screen on logout and merge friends delivered by
 * GCM or notification actions. Camera, gallery and shared images all end in ValidationActivity for
 * a chosen friend, and onStop writes the cards back to storage.
 */
package fr.caltanix.pwit;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.cards.CardFriend;
import fr.caltanix.pwit.utils.BitmapUtilities;
import fr.caltanix.pwit.utils.CodeErrorMapper;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;
import fr.caltanix.pwit.utils.ToUserAdapter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.CardView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import model.Friend;
import model.StateFriend;
import model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends OptionsActivity implements
		DialogAddFriend.AddFriendDialogListener, StateFriend.StateFriendListener, Observer {

	/**
	 * Broadcast action that GcmReceiver listens for; its extras carry a "GCMType" string and a
	 * parcelable "friend".
	 */
	public static final String GCM_RECEIVED_UPDATE_FRIEND = "fr.caltanix.wallit.UPDATE_FRIEND";
	/**
	 * Request codes that onActivityResult uses to pick its branch; all three values must stay
	 * distinct.
	 */
	private static final int REQUEST_VALIDATION_ACTIVITY = 0;
	public static final int REQUEST_BROWSE_IMAGE = 1, REQUEST_IMAGE_CAPTURE = 2;

	private FriendCardAdapter adapter;
	/**
	 * Set to true when the launching intent has any extras, and passed negated to every CardFriend
	 * built afterwards.
	 */
	private Boolean shared = false;

	IntentFilter filterGcm, filterLogout, filterNotification;

	private BroadcastReceiver logoutReceiver, gcmReceiver, notificationReceiver;

	CardListView cardListView;
	CardView cardView;
	Context context;
	FloatingActionButton floatingActionButton;
	Tracker tracker;

	Uri sharedImageUri = null;
	/**
	 * Kept in the saved instance state so that it survives if the activity is recreated while the
	 * camera app is in front.
	 */
	String currentCameraImagePath = null;
	LinearLayout layoutProgress;
	protected GCMHandler gcmHandler;

	/**
	 * The friend chosen by startCamera or startBrowse; onActivityResult reads it to know who the
	 * picked image is for.
	 */
	Friend currentFriendAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the view
		setContentView(R.layout.activity_friend_list);

		// Set the title of the actionBar with the session's username
		getActionBar().setTitle(
				SessionManager.getInstance(this).getCurrentUSer()
						.getUsername());

		context = getApplicationContext();

		tracker = ((PwitApplication) getApplication()).getTracker();

		// GCM
		gcmHandler = new GCMHandler(this);
		gcmHandler.checkPlayServices();

		// Setup logout filter
		filterLogout = new IntentFilter(
				"fr.caltanix.wallit.ACTION_LOGOUT");
		// ACTION_LOGOUT is also sent by this activity itself when the server reports the user as
		// not connected, so that path closes this screen through this receiver.
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("FRIEND LIST ACTIVITY", "Logout in progress");
				FriendListActivity.this.finish();
			}
		};

		// GCM receiver
		filterGcm = new IntentFilter(GCM_RECEIVED_UPDATE_FRIEND);
		gcmReceiver = new GcmReceiver();
		// notification receiver
		filterNotification = new IntentFilter();
		filterNotification.addAction("fr.caltanix.wallit.ACCEPT");
		filterNotification.addAction("fr.caltanix.wallit.DECLINE");
		filterNotification.addAction("fr.caltanix.wallit.RESET_WP");

		notificationReceiver = new NotificationReceiver(this);

		// Loading the friend from phone memory
		ArrayList<Friend> listFriend = SessionManager.getInstance(this)
				.loadFriendList();
		// Cards are built before the adapter exists; cardsList is a field initializer, so it is
		// already an empty list here.
		for (int i = 0; i < listFriend.size(); i++)
			addCard(listFriend.get(i));

		// Setting up the adapter for the cardList
		adapter = new FriendCardAdapter(this, cardsList);

		// Setting up the listView
		cardListView = (CardListView) this.findViewById(R.id.friend_list);

		// If no friends were stored, the adapter starts empty, and AsyncLoadFriend's onPreExecute
		// then shows the loading layout.
		cardListView.setAdapter(adapter);

		// Showing empty text when no friend
		cardListView.setEmptyView(this.findViewById(R.id.text_empty_friend));

		// We don't really need this cardsview
		cardView = (CardView) findViewById(R.id.list_cardId);

		// Set up floating as button
		floatingActionButton = (FloatingActionButton) findViewById(R.id.button_floating_action);
		// Links the button to the list's scrolling.
		floatingActionButton.attachToListView(cardListView);

		// Setting the Add Friend Listener (Open the popup)
		floatingActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment dialog = new DialogAddFriend();
				dialog.show(getFragmentManager(),
						getString(R.string.titleAddFriend));
			}
		});

		// Set the color of the progress bar
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar_out_of_sync);
		// SRC_IN keeps the drawable's shape and replaces its colour with the given opaque ARGB
		// value.
		progress.getIndeterminateDrawable().setColorFilter(0xFFFF805F,
				PorterDuff.Mode.SRC_IN);

		// Any extras at all switch to share mode, even when there is no "sharedImageUri"; in that
		// case tapping a card does nothing.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Uri myUri = ((Uri) extras.get("sharedImageUri"));
			floatingActionButton.setVisibility(View.GONE);

			shared = true;
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("FriendListActivity").setAction("ShareMode")
					.setCustomDimension(1, "Share").build());
			if (myUri != null) {
				sharedImageUri = myUri;

			}

		}

		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress_list_friend);

		// ADSMOB
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		for (int i = 0; i < PwitProperties.TESTS_DEVICE_LIST.length; i++) {
			adRequestBuilder.addTestDevice(PwitProperties.TESTS_DEVICE_LIST[i]);
		}
		AdRequest adRequest = adRequestBuilder.build();

		// Start loading the friends, from the server
		adView.loadAd(adRequest);
		// Started after the adapter is set, because onPreExecute and onPostExecute both read the
		// adapter.
		AsyncLoadFriend asyncLoad = new AsyncLoadFriend();
		asyncLoad.execute();
	}

	/**
	 * The progress or button swap at the end only acts while the out-of-sync layout is visible, so
	 * after hiding the layout it has no effect.
	 */
	public void displaySyncFailedInterface(boolean display) {
		LinearLayout outOfSyncLayout = (LinearLayout) findViewById(R.id.out_of_sync_layout);
		if (display) {
			outOfSyncLayout.setVisibility(View.VISIBLE);
		} else {
			outOfSyncLayout.setVisibility(View.GONE);
		}

		replaceButtonWithProgress(false);
	}

	/**
	 * Does nothing while the out-of-sync layout is hidden; when it is visible, exactly one of the
	 * spinner and the refresh button is shown.
	 */
	public void replaceButtonWithProgress(boolean displayProgress) {

		ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar_out_of_sync);
		Button button = (Button) findViewById(R.id.button_floating_action_refresh);
		LinearLayout outOfSyncLayout = (LinearLayout) findViewById(R.id.out_of_sync_layout);

		if (outOfSyncLayout.getVisibility() == View.VISIBLE) {
			if (displayProgress) {
				progress.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
			} else {
				progress.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Runs the same Play Services check as onCreate.
	 */
	public void startGCMCheck(View view) {
		gcmHandler.checkPlayServices();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws cards that may have changed while the activity was stopped.
		adapter.notifyDataSetChanged();
		registerReceiver(logoutReceiver, filterLogout);
		registerReceiver(gcmReceiver, filterGcm);
		registerReceiver(notificationReceiver, filterNotification);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; each call is wrapped on its own so that one failure does not skip the
		// others.
		try {
			unregisterReceiver(logoutReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(gcmReceiver);
		} catch (IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(notificationReceiver);
		} catch (IllegalArgumentException e) {
		}

		// Save Friend List
		ArrayList<Friend> friendList = new ArrayList<Friend>();
		// Saves the Friend of every card in list order, which is the order onCreate reloads them
		// in.
		for (CardFriend card : cardsList) {
			friendList.add(card.getFriend());
		}

		SessionManager.getInstance(this).saveFriendList(friendList);

	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// These keys must match the ones read in onRestoreInstanceState.
		icicle.putString("currentCameraImagePath", currentCameraImagePath);
		icicle.putParcelable("currentFriendAction", currentFriendAction);

	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		currentCameraImagePath = icicle.getString("currentCameraImagePath");
		currentFriendAction = icicle
				.getParcelable("currentFriendAction");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri selectedImageUri = null;
		// Only a successful validation in share mode acts: it resets the share state and finishes,
		// so the next send starts fresh.
		if (requestCode == REQUEST_VALIDATION_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				if (shared) {
					sharedImageUri = null;
					shared = false;
					floatingActionButton.setVisibility(View.VISIBLE);
					this.finish();
				}
			}
		} else if (requestCode == REQUEST_BROWSE_IMAGE) {
			// Converts the gallery's content URI into a file path and then a file URI before
			// validation.
			if (resultCode == RESULT_OK && data != null) {

				// Store file

				File file = new File(BitmapUtilities.getRealPathFromURI(this,
						data.getData()));

				selectedImageUri = Uri.fromFile(file);

				startValidationActivity(selectedImageUri, currentFriendAction);

			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE) {

			// When EXTRA_OUTPUT is given, the camera may return no data, so the URI falls back to
			// the path chosen in startCamera.
			if (resultCode == RESULT_OK) {
				// Get the uri of the image
				if (data != null)
					selectedImageUri = data.getData();

				if (selectedImageUri == null) {
					File file = new File(currentCameraImagePath);
					selectedImageUri = Uri.fromFile(file);
				}

				// Make sure the camera appears in the Gallery
				MediaScannerConnection.scanFile(this,
						new String[] { currentCameraImagePath }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned -> uri=" + uri);
							}
						});

				startValidationActivity(selectedImageUri, currentFriendAction);

			}
		}

	}

	/**
	 * Always uses REQUEST_VALIDATION_ACTIVITY, so its result comes back to the first branch of
	 * onActivityResult.
	 */
	public void startValidationActivity(Uri imageUri, Friend item) {
		Intent validation = new Intent(this, ValidationActivity.class);
		validation.putExtra("imageUri", imageUri);
		validation.putExtra("friend", item);
		startActivityForResult(validation, REQUEST_VALIDATION_ACTIVITY);
	}

	/**
	 * Registers this activity as an observer of the friend on every call, including calls that
	 * rebuild a card for a friend already listed. The click listener only acts in share mode, for
	 * an accepted friend, when a shared image URI exists.
	 */
	private CardFriend friendToCard(Friend friend) {
		friend.addObserver(this);
		CardFriend cardFriend = new CardFriend(this, friend, !shared);
		cardFriend.setOnClickListener(new Card.OnCardClickListener() {

			@Override
			public void onClick(Card card, View view) {
				if (shared) {
					if (friend.getStatusId() == StateFriend.STATE_ACCEPTED) {
						if (sharedImageUri != null) {

							startValidationActivity(sharedImageUri, friend);
						}
					}
				}
			}
		});

		// Collapsing the other cards whenever one starts expanding keeps at most one card
		// expanded.
		cardFriend
				.setOnExpandAnimatorStartListener(new Card.OnExpandAnimatorStartListener() {

					@Override
					public void onExpandStart(Card card) {
						closeExtendedCard(card);
					}
				});

		return cardFriend;

	}

	// Method to add a card to the list
	private void addCard(Friend friend) {

		CardFriend cardFriend = friendToCard(friend);
		cardsList.add(cardFriend);
	}

	/**
	 * Holds the cards in display order; the adapter is built on this same list, so changes here
	 * only appear after notifyDataSetChanged.
	 */
	private ArrayList<CardFriend> cardsList = new ArrayList<CardFriend>();

	// METHODS FOR ADDFRIENDFRAGMENT
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, Friend friend) {
		// Appends the new friend's card at the end; the tracked value is the card count after the
		// add.
		addCard(friend);
		adapter.notifyDataSetChanged();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("FriendListActivity").setAction("AddFriend")
				.setLabel("FriendNumber").setValue(adapter.getCount()).build());
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// User touched the dialog's negative button
	}

	@Override
	public void startCamera(Friend friend) {

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("FriendListActivity")
				.setAction("SendWallPaper").setLabel("Camera").setCustomDimension(1, "Camera")
				.build());
		// Stored before the camera starts so onActivityResult can find the target friend.
		currentFriendAction = friend;

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// Create the File where the photo should go
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.FRANCE).format(new Date());
		// Names the file IMG_ followed by a yyyyMMdd_HHmmss timestamp, so two photos taken in the
		// same second would get the same path.
		currentCameraImagePath = PwitProperties.IMAGE_STORAGE_PATH
				+ File.separator + "IMG_" + timeStamp + ".jpg";
		File file = new File(currentCameraImagePath);
		Uri outputFileUri = Uri.fromFile(file);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

			// Launched only if some app handles the capture intent; otherwise nothing opens,
			// although the event and the path are already set.
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

		}
	}

	@Override
	public void startBrowse(Friend friend) {

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("FriendListActivity")
				.setAction("SendWallPaper").setLabel("Browse").setCustomDimension(1, "Browse")
				.build());
		currentFriendAction = friend;

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// Opens a picker over external-storage images, limited to image MIME types.
		startActivityForResult(intent, REQUEST_BROWSE_IMAGE);
	}

	@Override
	public void update(Observable observable, Object data) {

		// ArrayList.indexOf calls the Friend's equals against each CardFriend element, so the
		// lookup depends on how Friend.equals compares with cards.
		if (observable instanceof Friend) {
			Friend friend = (Friend) observable;
			CardFriend card = cardsList.get(cardsList.indexOf(friend));
			if (card != null) {
				card.setExpanded(false);
				CardView cardView = (CardView) card.getCardView();
				// Forcing the inner layout to be replaced makes refreshCard rebuild the card's
				// views for the friend's new state, after first collapsing it.
				cardView.setForceReplaceInnerLayout(true);
				cardView.refreshCard(card);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void removeFriend(Friend friend) {
		// As in update, removal compares through Friend.equals against the CardFriend elements.
		cardsList.remove(friend);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Fields are written in doInBackground and read in onPostExecute. Parsed friends are only
	 * collected off the UI thread and merged into the cards later, on the UI thread.
	 */
	protected class AsyncLoadFriend extends AsyncTask<Void, Void, Boolean> {

		String serverResponse;
		int codeError = 0;
		Exception raisedException;
		long timeStartgetFriends_ms;
		ArrayList<Friend> friends = new ArrayList<Friend>();

		@Override
		protected void onPreExecute() {
			// The full-screen progress only shows when there are no cached cards to display
			// meanwhile.
			if (adapter.isEmpty())
				layoutProgress.setVisibility(View.VISIBLE);
			timeStartgetFriends_ms = System.currentTimeMillis();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The server identifies the caller by the session id and user id sent as request
			// headers.
			CustomHTTPClient httpclient = new CustomHTTPClient(
					PwitProperties.SERVLET_URL_GETLISTFRIEND);
			// Adding sessionId to the request
			User logedUser = SessionManager.getInstance(
					FriendListActivity.this).getCurrentUSer();
			httpclient.addRequestHeader(
					PwitProperties.SERVLET_KEY_HEADER_SESSIONID,
					logedUser.getSession_id());
			// Adding userId to the request

			httpclient.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID,
					String.valueOf(logedUser.getId()));

			// Get the response from the server
			serverResponse = httpclient.sendRequestS();
			Log.d("retour serveur", serverResponse);
			Boolean result = false;
			// An empty response leaves the result false, codeError 0 and no exception, so the
			// error toast uses the message mapped for code 0.
			boolean empty = serverResponse.isEmpty();
			if (!empty) {
				JSONObject responseObj;
				try {
					responseObj = new JSONObject(serverResponse);

					result = responseObj.getBoolean("success");
					// "message" is read as an integer error code even on success; if it is
					// missing, the JSONException branch sets raisedException, but the result may
					// already be true.
					codeError = responseObj.getInt("message");
					if (result) {
						JSONArray friendInfos = responseObj.getJSONArray("data");
						// A friend that fails to parse stops the loop, but keeps the friends
						// parsed before it, and the result stays true, so the failure is only
						// logged.
						try {
							for (int i = 0; i < friendInfos.length(); i++) {
								friends.add(ToUserAdapter.jSonStringToFriend(friendInfos.getString(i)));
							}
						} catch (Exception e) {
							e.printStackTrace();
							raisedException = e;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					raisedException = e;
				}
			} 
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean resultBoolean) {
			// The cards are changed here, on the UI thread, in step with the list view
			for (Friend friend : friends)
				upadteListWithFriend(friend);
			// Needed after the merge loop, because upadteListWithFriend changes cardsList without
			// notifying the adapter.
			adapter.notifyDataSetChanged();
			// Sends the time elapsed since onPreExecute, labelled by the result, with the final
			// card count as a custom metric.
			tracker.send(new HitBuilders.TimingBuilder()
					.setCategory("FriendListActivity")
					.setValue(System.currentTimeMillis() - timeStartgetFriends_ms)
					.setVariable("Get Friends List")
					.setLabel(resultBoolean ? "Ok" : "Failed").setCustomMetric(1, adapter.getCount())
					.build());

			// The analytics description prefers the exception's message and stack trace, and falls
			// back to the mapped error string.
			if (!resultBoolean) {
				String errorString = CodeErrorMapper.getError(
						FriendListActivity.this, codeError);

				HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
				exceptionBuilder.setFatal(false);
				if (raisedException != null)
					exceptionBuilder
							.setDescription("Server response : " + serverResponse + "\n"
									+ raisedException.getMessage() + "\n"
									+ Log.getStackTraceString(raisedException));
				else
					exceptionBuilder.setDescription("Server response : " + serverResponse
							+ "\n" + errorString);

				tracker.send(exceptionBuilder.build());

				Toast.makeText(getApplicationContext(), errorString,
						Toast.LENGTH_SHORT).show();
				// On a lost session, stored prefs are cleared, the logout broadcast closes
				// receivers such as this screen's, and then login starts with NEW_TASK and
				// CLEAR_TOP.
				if (codeError == CodeErrorMapper.USER_NOT_CONNECTED) {
					SessionManager.getInstance(FriendListActivity.this)
							.clearPrefs();
					Intent i = new Intent(FriendListActivity.this,
							LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Intent broadCastIntent = new Intent();
					broadCastIntent
							.setAction("fr.caltanix.wallit.ACTION_LOGOUT");
					sendBroadcast(broadCastIntent);

					startActivity(i);
				}
			}
			// Hidden on both success and failure.
			layoutProgress.setVisibility(View.GONE);

		}

	}

	/**
	 * Swaps in a freshly built card when an equal friend is already listed, giving the card the
	 * new Friend object and listeners, and otherwise appends one. Callers must call
	 * notifyDataSetChanged themselves.
	 */
	private void upadteListWithFriend(Friend friend) {
		
		int friendIndex = cardsList.indexOf(friend);

		if (friendIndex != -1)

			cardsList.set(friendIndex, friendToCard(friend));
		else
			addCard(friend);

	}

	/**
	 * Both GCM types are handled the same way, by merging the parcelled friend. Any other type, or
	 * a failed merge, only leads to the adapter refresh.
	 */
	private class GcmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle.getString("GCMType").equalsIgnoreCase("friend_request")) {
				Log.d("GcmBroacastReceiver", "friend_request");
				try {

					Friend friendFromGcm = bundle.getParcelable("friend");
					upadteListWithFriend(friendFromGcm);

				} catch (Exception e) {
					e.printStackTrace();

				}

			} else if (bundle.getString("GCMType").equalsIgnoreCase(
					"friend_request_accepted")) {
				Log.d("GcmBroacastReceiver", "friend_request_accepted");
				try {

					Friend friendFromGcm = bundle.getParcelable("friend");
					upadteListWithFriend(friendFromGcm);

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Compares by reference, so the card that is expanding is the only one left open.
	 */
	private void closeExtendedCard(Card c) {

		for (int i = 0; i < cardsList.size(); i++) {
			if (cardsList.get(i) != c && cardsList.get(i).isExpanded()) {
				cardsList.get(i).doCollapse();
			}
		}
	}

	/**
	 * The listener is this activity, and it is passed to Friend.onDecline for declined requests.
	 */
	private class NotificationReceiver extends BroadcastReceiver {

		StateFriend.StateFriendListener listener;

		NotificationReceiver(StateFriend.StateFriendListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Friend friend = intent
					.getParcelableExtra("friend");

			// An intent without a "friend" extra is ignored, even for the adapter refresh. Actions
			// other than ACCEPT and DECLINE, such as RESET_WP, only refresh the adapter.
			if (friend != null) {

				if (action.equals("fr.caltanix.wallit.ACCEPT")) {

					upadteListWithFriend(friend);

				} else if (intent.getAction().equals(
						"fr.caltanix.wallit.DECLINE")) {

					// A DECLINE for a friend who has no card is ignored.
					int friendIndex = cardsList.indexOf(friend);
					if (friendIndex != -1)
						cardsList.get(friendIndex).getFriend()
								.onDecline(listener);

				}
				adapter.notifyDataSetChanged();

			}

		}
	}

}
