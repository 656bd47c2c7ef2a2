/*
 * Screen where the logged-in user changes their password. confirmChangePassword reads the old
 * password and the new one typed twice, and passes all three as form pairs to AsyncChangePassword.
 * That task posts them with the session headers and parses "success" and the "message" code from
 * the answer. onPostExecute always shows the mapped message and closes the screen only on success,
 * so after a failure the typed fields stay in place for another try.
 */
package fr.caltanix.pwit;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.CodeErrorMapper;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {
	GCMHandler gcm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
	}

	/**
	 * Takes a View so it can be bound as a click handler in the layout; each call starts a new
	 * request, and the three values are sent exactly as typed.
	 */
	public void confirmChangePassword(View view) {
		EditText l_password = (EditText) findViewById(R.id.last_password_input);
		String lastpass  = l_password.getText().toString();
		EditText n_password1 = (EditText) findViewById(R.id.new_password_1_input);
		String newpass1  = n_password1.getText().toString();
		EditText n_password2 = (EditText) findViewById(R.id.new_password_2_input);
		String newpass2  = n_password2.getText().toString();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("old_password", lastpass));
		nameValuePairs.add(new BasicNameValuePair("new_password1", newpass1));
		nameValuePairs.add(new BasicNameValuePair("new_password2", newpass2));

		AsyncChangePassword asyncChangePassword = new AsyncChangePassword();
		asyncChangePassword.execute(nameValuePairs);
	}

	/**
	 * Full match of 1 to 256 characters drawn from letters, digits and + . _ % -; for example
	 * "abc.12" matches, "abc def" fails on the space, and "" fails the one-character minimum.
	 */
	public static boolean isPasswordValid(String password) {
		String PASSWORD_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}";
		Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
		Matcher matcher = pattern.matcher(password);
		return matcher.matches();
	}

	/**
	 * Not static, so it can use the enclosing activity as its context, for the toast and for
	 * finish().
	 */
	protected class AsyncChangePassword extends
			AsyncTask<List<NameValuePair>, JSONObject, Boolean> {
		private int codeError = 0;

		@Override
		protected Boolean doInBackground(List<NameValuePair>... params) {

			// The form pairs go in as the third constructor argument, and the second argument is
			// null.
			CustomHTTPClient httpclient = new CustomHTTPClient(
					PwitProperties.SERVLET_URL_UPDATE_ACCOUNT, null,
					params[0]);
			
			User logedUser = SessionManager.getInstance(ChangePasswordActivity.this).getCurrentUSer();
			httpclient.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_SESSIONID, logedUser.getSession_id());
			httpclient.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID, logedUser.getId() + "");
			
			String retour = httpclient.sendRequestS();
			Log.d("CHANGEPSW", retour);
			JSONObject responseObj;
			Boolean result = false;
			try {
				responseObj = new JSONObject(retour);
				result = responseObj.getBoolean("success");
				codeError = responseObj.getInt("message");

			} catch (JSONException e1) {
				e1.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Shown on both success and failure, since the server's code carries the message in
			// both cases.
			Toast.makeText(ChangePasswordActivity.this, CodeErrorMapper.getError(ChangePasswordActivity.this, codeError), Toast.LENGTH_SHORT).show();
			if (result) {				
				ChangePasswordActivity.this.finish();
			}
		}

	}

}
