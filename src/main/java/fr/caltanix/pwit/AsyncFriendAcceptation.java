/*
 * Sends the logged-in user's reply to a friend request on a background thread, and shows a toast
 * if it fails. doInBackground builds a request with the session id and user id as headers and with
 * the friend id and the reply taken from the first two string arguments. It then reads "success"
 * and the numeric "message" code from the JSON answer. onPostExecute clears the friend-request
 * notification and, on failure, turns the code stored in codeError into text through
 * CodeErrorMapper.
 */
package fr.caltanix.pwit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.CodeErrorMapper;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFriendAcceptation extends AsyncTask<String, Void, Boolean> {
	int codeError = 0;

	Context context = PwitApplication.getContextStatic();

	public AsyncFriendAcceptation() {
		// Properties are loaded here so that the servlet URL is set before doInBackground reads
		// it.
		PwitProperties.loadProperties(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		CustomHTTPClient httpclient = new CustomHTTPClient(
				PwitProperties.SERVLET_URL_REPLY_FRIEND_REQUEST);
		User logedUser = SessionManager.getInstance(context).getCurrentUSer();
		httpclient.addRequestHeader("session_id", logedUser.getSession_id());
		httpclient.addRequestHeader("id", logedUser.getId() + "");

		// Callers must pass at least two strings: params[0] is the friend id and params[1] is the
		// reply.
		httpclient.addRequestParameter("friend_id", params[0]);
		httpclient.addRequestParameter("reply", params[1]);

		String retour = httpclient.sendRequestS();
		Log.d("retour serveur", retour);
		boolean result = false;
		// If the answer is not JSON or has no "success", result stays false; if "success" parses
		// but "message" does not, result keeps the parsed value and codeError stays 0.
		try {
			JSONObject responseObj = new JSONObject(retour);
			result = responseObj.getBoolean("success");
			codeError = responseObj.getInt("message");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return result;

	}

	@Override
	protected void onPostExecute(Boolean result) {

		// Runs whatever the result, so the friend request notification is cleared even on failure.
		NotificationBroadcastReceiver.cancelNotification(context, NotificationBroadcastReceiver.NOTIF_ID_NEW_FRIEND);

		if(!result)
			Toast.makeText(context, CodeErrorMapper.getError(context, codeError), Toast.LENGTH_SHORT).show();
	}
}
