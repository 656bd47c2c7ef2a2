/*
 * Dialog where the user types a username to add as a friend. onAttach requires the hosting
 * activity to implement AddFriendDialogListener. Pressing OK starts AsyncAddFriend with the typed
 * name and the dialog itself. The task posts the name with the session headers. On success it
 * turns "data" into a Friend, hands it to the listener, dismisses the dialog and shows a toast;
 * otherwise it shows the mapped error in tvError, which hides again as soon as the text changes.
 */
package fr.caltanix.pwit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.CodeErrorMapper;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;
import fr.caltanix.pwit.utils.ToUserAdapter;

import model.Friend;
import model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAddFriend extends DialogFragment {
	EditText etFriendName;
	TextView tvError;

	AddFriendDialogListener mListener;

	Context _context = null;

	/**
	 * The application context and properties are set here so that the add-friend URL is ready
	 * before any request.
	 */
	public DialogAddFriend() {
		_context = PwitApplication.getContextStatic();
		PwitProperties.loadProperties(_context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_add_friend, null);

		// The positive listener is null here and the real one is set in onShow, because a builder
		// listener would dismiss the dialog on every click, including failed ones.
		builder.setView(view)
				.setPositiveButton(R.string.button_ok, null)
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								DialogAddFriend.this.getDialog().cancel();
								mListener.onDialogNegativeClick(DialogAddFriend.this);
							}
						});
	
		final AlertDialog dial = builder.create();
		
		dial.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dial.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// getButton returns the button only once the dialog is shown, which is why this
				// lookup waits for onShow.
				Button b = dial.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String nameToAdd = etFriendName.getText().toString();
						// The dialog is passed along so the task can dismiss it on success; each
						// click starts a new task, so repeated taps send repeated requests.
						new AsyncAddFriend().execute(nameToAdd, dial);
					}
				});
			}
		});

		// These fields are filled before the dialog is shown, and the click and text listeners
		// read them later.
		etFriendName = (EditText) view.findViewById(R.id.add_friendname);
		tvError = (TextView) view.findViewById(R.id.error_txtview);

		etFriendName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any earlier error is cleared and hidden as soon as the user edits the name.
				tvError.setText("");
				tvError.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return dial;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a descriptive ClassCastException, since both buttons and the task
			// call mListener.
			mListener = (AddFriendDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AddFriendDialogListener");
		}
	}

	public interface AddFriendDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, Friend friend);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	protected class AsyncAddFriend extends AsyncTask<Object, Void, Boolean> {

		private AlertDialog dial;
		private int codeError = 0;
		/**
		 * Kept as a field so onPostExecute can tell an answer that was not JSON (null) from a
		 * server-side failure, and can read "data".
		 */
		private JSONObject responseObj;

		@Override
		protected Boolean doInBackground(Object... params) {
			CustomHTTPClient client = new CustomHTTPClient(
					PwitProperties.SERVLET_URL_ADDFRIEND);

			String friendName = (String) params[0];
			dial = (AlertDialog) params[1];

			User logedUser = SessionManager.getInstance(_context)
					.getCurrentUSer();
			client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_SESSIONID,
					logedUser.getSession_id());
			client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID,
					logedUser.getId() + "");

			client.addRequestParameter("friend_username", friendName);

			// Reset so that a failed parse leaves it null for onPostExecute.
			responseObj = null;
			boolean result = false;
			String retour = client.sendRequestS();

			try {
				responseObj = new JSONObject(retour);
				result = responseObj.getBoolean("success");
				codeError = responseObj.getInt("message");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (responseObj != null) {
				if (result) {
					// Any exception while building the Friend, for example a missing or malformed
					// "data", shows the generic error_add_friend text and keeps the dialog open.
					try {
						Friend newFriend = ToUserAdapter
								.jSonStringToFriend(responseObj
										.getString("data"));
						mListener.onDialogPositiveClick(DialogAddFriend.this,
								newFriend);
						dial.dismiss();
						Toast.makeText(_context, CodeErrorMapper.getError(_context, codeError),
						Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						tvError.setText(_context.getResources().getString(
								R.string.error_add_friend));
						tvError.setVisibility(View.VISIBLE);
					}
				} else {
					tvError.setText(CodeErrorMapper.getError(_context, codeError));
					tvError.setVisibility(View.VISIBLE);
				}
			} else {
				// The parse failed here, so codeError is still 0 and the message shown is the one
				// mapped to 0.
				tvError.setText(CodeErrorMapper.getError(_context, codeError));
				tvError.setVisibility(View.VISIBLE);
			}
		}

	}

}
