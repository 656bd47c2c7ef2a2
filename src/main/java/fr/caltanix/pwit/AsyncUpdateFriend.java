/*
 * Sends an update about a friend relation for the logged-in user on a background thread, and shows
 * a toast only when it fails. The header keys come from PwitProperties constants, and the friend
 * id and update value come from the first two string arguments. The JSON answer's "success"
 * becomes the result and its "message" code is kept in codeError for the error text. An empty
 * server answer skips parsing and counts as a failure.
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

public class AsyncUpdateFriend extends AsyncTask<String, Void, Boolean> {
	int codeError = 0;

	Context context = PwitApplication.getContextStatic();

	public AsyncUpdateFriend() {
		// Loaded before doInBackground reads SERVLET_URL_UPDATE_FRIEND_REQUEST.
		PwitProperties.loadProperties(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		CustomHTTPClient httpclient = new CustomHTTPClient(
				PwitProperties.SERVLET_URL_UPDATE_FRIEND_REQUEST);

		User logedUser = SessionManager.getInstance(context).getCurrentUSer();
		httpclient.addRequestHeader(
				PwitProperties.SERVLET_KEY_HEADER_SESSIONID,
				logedUser.getSession_id());
		httpclient.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID,
				logedUser.getId() + "");

		httpclient.addRequestParameter("friend_id",
				params[0]);
		httpclient.addRequestParameter("update", params[1]);

		String retour = httpclient.sendRequestS();
		Log.d("retour serveur", retour);
		JSONObject responseObj;
		Boolean result = false;

		// An empty answer returns false without parsing, so the toast shows CodeErrorMapper's
		// message for code 0.
		if (!retour.isEmpty()) {
			try {
				responseObj = new JSONObject(retour);
				result = responseObj.getBoolean("success");
				codeError = responseObj.getInt("message");

			} catch (JSONException e1) {
				e1.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Success gives no feedback; only a false result produces a toast.
		if (!result)
			Toast.makeText(context,
					CodeErrorMapper.getError(context, codeError),
					Toast.LENGTH_SHORT).show();
	}
}
