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
import fr.caltanix.pwit.utils.MyConnectivityManager;
import fr.caltanix.pwit.utils.PwitProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a Pwit account; back to the login screen once the server has created it.
 */
public class RegisterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		PwitProperties.loadProperties(this);
	}

	public void confirmRegister(View view) {
		if (MyConnectivityManager.isOnline(this, true)) {
			new AsyncRegister().execute(text(R.id.register_username), text(R.id.register_mail),
					text(R.id.register_password), text(R.id.register_password2));
		}
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	protected class AsyncRegister extends AsyncTask<String, Void, Boolean> {
		private int codeError = 0;

		@Override
		protected Boolean doInBackground(String... params) {
			CustomHTTPClient httpclient = new CustomHTTPClient(PwitProperties.SERVLET_URL_REGISTER);
			httpclient.addRequestParameter("username", params[0]);
			httpclient.addRequestParameter("mail", params[1]);
			httpclient.addRequestParameter("password", params[2]);
			httpclient.addRequestParameter("password2", params[3]);
			String retour = httpclient.sendRequestS();
			Log.d("REGISTER", retour);
			boolean result = false;
			try {
				JSONObject responseObj = new JSONObject(retour);
				result = responseObj.getBoolean("success");
				codeError = responseObj.getInt("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Toast.makeText(RegisterActivity.this, CodeErrorMapper.getError(RegisterActivity.this, codeError),
					Toast.LENGTH_SHORT).show();
			if (result) {
				RegisterActivity.this.finish();
			}
		}
	}
}
