/*
 * Runs the sign-in screen with two paths to the same server login: a Google account and a
 * username/password form. On the Google path, GoogleApiClient connects and resolves its failures
 * through a resolution activity, then AsyncGoogleLogin exchanges two Google tokens with the
 * server. On the form path, goLogin validates the input and AsyncLogin posts it. Both tasks parse
 * a JSON reply with success, message and data, store the user in SessionManager on success, and
 * open FriendListActivity; on failure they toast the mapped error code. When started with the
 * logout, idDb and sessionId extras, the screen first sends a logout request, and for logout type
 * 2 it also clears the default Google account once the client connects.
 */
package fr.caltanix.pwit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.CodeErrorMapper;
import fr.caltanix.pwit.utils.MyConnectivityManager;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;
import fr.caltanix.pwit.utils.ToUserAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener,
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request codes that tell onActivityResult which flow returned: the connection-resolution UI
	 * or the token consent screen.
	 */
	private static final int RC_SIGN_IN = 0;
	private static final int REQ_SIGN_IN_REQUIRED = 1;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution activity started by resolveSignInError is showing, so
	 * onConnectionFailed does not start a second one; cleared when it returns or fails to launch.
	 */
	private boolean mIntentInProgress;

	/**
	 * Set by onClick. While true, a connection failure is resolved at once instead of only stored;
	 * a cancelled resolution resets it.
	 */
	private boolean mSignInClicked = false;
	/**
	 * Set only for logout type 2, so that onConnected clears the account once and then resets the
	 * flag.
	 */
	private boolean mLogoutFromGoogle = false;
	/**
	 * Account whose token request needed user consent; AsyncGoogleLogin is rerun with it when
	 * REQ_SIGN_IN_REQUIRED comes back with RESULT_OK.
	 */
	private String mRecoverUserMail;
	/**
	 * Latest connection failure, kept for resolveSignInError; it stays null until the first
	 * failure is reported.
	 */
	private ConnectionResult mConnectionResult;   
	GCMHandler gcm;
	SessionManager session;
	NotificationsBuilder notif;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initializing google plus api client
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_login);
		// Connection of this client follows onStart and onStop; results arrive in onConnected or
		// onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_PROFILE)
		.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		findViewById(R.id.sign_in_btn_GP).setOnClickListener(this);

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 500);    

		// All three extras must be present, or no logout is attempted.
		String log_type = getIntent().getStringExtra("logout");    
		String idDb = getIntent().getStringExtra("idDb");    
		String sessionId = getIntent().getStringExtra("sessionId"); 

		if (log_type != null && idDb != null && sessionId != null){

			// log_type must be a numeric string; parseInt throws NumberFormatException otherwise,
			// before any logout request is sent.
			int log = Integer.parseInt(log_type);

			List <NameValuePair> nameValuePairs_logout = new ArrayList<NameValuePair>(2);          
			nameValuePairs_logout.add(new BasicNameValuePair(PwitProperties.SERVLET_KEY_HEADER_ID, idDb));   
			nameValuePairs_logout.add(new BasicNameValuePair(PwitProperties.SERVLET_KEY_HEADER_SESSIONID, sessionId));        
			// Envoie des informations pour se déconnecter
			new AsyncLogout().execute(nameValuePairs_logout);

			// deconnect gp
			if (log == 2) {
				// connect() is asynchronous: the account is cleared in onConnected
				mLogoutFromGoogle = true;
				mGoogleApiClient.connect();
				logoutFromGoogle();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reconnects every time the screen becomes visible, which refreshes mConnectionResult if
		// the user is not signed in.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!mIntentInProgress ) {

			// Store the ConnectionResult for later usage
			mConnectionResult = result;

			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to
				// resolve all
				// errors until the user is signed in, or they cancel.
				resolveSignInError();
			}
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Successful connections for sign-in take no action here; the login request is sent only
		// from onClick when the client is already connected.
		if (mLogoutFromGoogle) {
			mLogoutFromGoogle = false;
			logoutFromGoogle();
		}
	}

	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

		Log.d("google_login",  "je passe dans activity result");
		// Example: the user cancels the account picker, so responseCode is not RESULT_OK,
		// mSignInClicked becomes false and the reconnect only stores the next failure without
		// prompting again.
		if( requestCode == RC_SIGN_IN ) {
			if( responseCode != RESULT_OK ) {
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			if( !mGoogleApiClient.isConnecting() ) {
				mGoogleApiClient.connect();
			}
		}
		else if ( requestCode == REQ_SIGN_IN_REQUIRED){
			// A non-OK result from the consent screen leaves nothing to retry.
			if( responseCode == RESULT_OK ) {

				new AsyncGoogleLogin().execute(mRecoverUserMail);
				
			}
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once on any suspension cause.
		mGoogleApiClient.connect();  

	}

	@Override
	public void onClick(View v) {

		// Set before the connection check, so that a failure reported while still connecting is
		// resolved without a second click.
		mSignInClicked = true;
		// Any clicked view takes this branch while connected; the button id is checked only on the
		// unconnected path.
		if (mGoogleApiClient.isConnected()) {
			new AsyncGoogleLogin().execute(getGoogleProfileMail());
		} else
			if (v.getId() == R.id.sign_in_btn_GP) {
				// While a connection is in progress nothing is done here; onConnectionFailed will
				// resolve it because mSignInClicked is set.
				if (!mGoogleApiClient.isConnecting()) {	
					resolveSignInError();

				}
			}


	}

	private void resolveSignInError() {
		// With no stored failure there is nothing to resolve and only an error is logged; a
		// failure without a resolution is ignored.
		if (mConnectionResult != null) {
			if (mConnectionResult.hasResolution()) {
				try {
					mIntentInProgress = true;
					// The result returns to onActivityResult under RC_SIGN_IN.
					startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					// The intent was canceled before it was sent.  Return to the default
					// state and attempt to connect to get an updated ConnectionResult.
					mIntentInProgress = false;
					mGoogleApiClient.connect();
				}
			}
		} else {
			Log.e("LOGIN ERROR", "TODO:Lucas, pour linstant, clear le cache de l'application pour régler ce probleme");
		}
	}

	private void logoutFromGoogle() {
		// Does nothing when not connected; clearing the default account makes the next Google
		// sign-in ask for an account again.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}

	}

	/**
	 * Returns null if reading the account name throws, and that null is then passed on to
	 * AsyncGoogleLogin.
	 */
	private String getGoogleProfileMail() {

		String email = null;
		try {
			email = Plus.AccountApi.getAccountName(mGoogleApiClient);
		} catch (Exception e){
			e.printStackTrace();
		}
		return email;

	}

	/**
	 * Gets two Google tokens for the given account, sends them to the Google sign-in servlet and
	 * opens the session, showing a blocking progress dialog meanwhile.
	 */
	protected class AsyncGoogleLogin extends AsyncTask<String, Void, Boolean> {

		/** progress dialog shown while logging in. */    
		public ProgressDialog dialog;
		/**
		 * Server error code from the reply's message field; it stays 0 if the reply was never
		 * parsed, and onPostExecute maps it to the failure toast.
		 */
		private int codeError = 0;
		private static final String SCOPE_OAUTH = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
		private static final String SCOPE_LOGIN =
        		"oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";

		/**
		 * The dialog is built on the thread that creates the task, shown in onPreExecute and
		 * dismissed in onPostExecute; it cannot be cancelled, so the screen stays blocked until
		 * the task ends.
		 */
		public AsyncGoogleLogin () {
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage("Loging in with Google...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String currentUserMail = params[0];
			boolean result = false;
			try {
				// GoogleAuthUtil.getToken blocks on the network, which is why both calls run in
				// doInBackground; the audience token is requested first, then the OAuth token for
				// the profile and email scopes.
				String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(  
						LoginActivity.this.getApplicationContext(),currentUserMail , SCOPE_OAUTH );
				String token2 = com.google.android.gms.auth.GoogleAuthUtil.getToken(  
						LoginActivity.this.getApplicationContext(),currentUserMail , SCOPE_LOGIN );

				// Properties must be loaded before SERVLET_URL_GOOGLE_SIGN_IN is read.
				PwitProperties.loadProperties(PwitApplication.getContextStatic());  
				CustomHTTPClient httpclient = new CustomHTTPClient(PwitProperties.SERVLET_URL_GOOGLE_SIGN_IN);
				httpclient.addRequestParameter("audience_token", token);
				httpclient.addRequestParameter("login_token", token2);
				String retour = httpclient.sendRequestS(); 
				Log.d ("retour serveur", retour);  
				Log.d("LOGIN", retour); 

				JSONObject responseObj = new JSONObject(retour); 
				result = responseObj.getBoolean("success");
				codeError = responseObj.getInt("message");

				if (result) {
					//if success, parse user's informations
					String userinfos = responseObj.getString("data");
					User user = ToUserAdapter.jSonStringToUser(userinfos);
					// Marks this session with 2 for the Google path; the password path uses 3.
					user.setAuthenticated(2);
					SessionManager.getInstance(LoginActivity.this).createLoginSession(user);
				}
			} catch (IOException transientEx) {

				Log.e("TOKEN ERROR : IOException", transientEx.getMessage());
			} catch (UserRecoverableAuthException e) {

				Log.e("TOKEN ERROR : UserRecoverableAuthException", e.getMessage());
				// The consent screen returns under REQ_SIGN_IN_REQUIRED, and onActivityResult
				// reruns the task with mRecoverUserMail. This run still returns false, so the
				// toast for code 0 is shown as well.
				e.getIntent().putExtra("userMail", currentUserMail);
				mRecoverUserMail = currentUserMail;
				LoginActivity.this.startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
			} catch (GoogleAuthException e) {

				Log.e("TOKEN ERROR : GoogleAuthException", e.getMessage());
			} catch (JSONException e) {

				e.printStackTrace();

			}
			// False after any caught exception, because result is only updated from a parsed
			// reply.
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result){
				Intent intent = new Intent(LoginActivity.this, FriendListActivity.class);
				LoginActivity.this.startActivity(intent);
			}
			else {
				Toast.makeText(LoginActivity.this, CodeErrorMapper.getError(LoginActivity.this, codeError), Toast.LENGTH_SHORT).show();


			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}   
	} 

	public void goLogin(View view){

		// Nothing happens when MyConnectivityManager reports no connection.
		if (MyConnectivityManager.isOnline(this, true)){ 


			EditText email_address_text = (EditText) findViewById(R.id.username)  ;
			String mail = email_address_text.getText().toString();

			EditText password_text = (EditText) findViewById(R.id.password)  ;
			String password = password_text.getText().toString();

			// Only an empty password is rejected here; the email is sent as typed.
			if(password.isEmpty()){

				Toast.makeText(this, CodeErrorMapper.getError(this, CodeErrorMapper.BAD_LOGIN_OR_PASSWORD), Toast.LENGTH_SHORT).show();

			}
			else{

				Log.d ("email from user", mail);	
				List <NameValuePair> nameValuePairs_login = new ArrayList<NameValuePair>(2);    
				nameValuePairs_login.add(new BasicNameValuePair("username", mail));    
				nameValuePairs_login.add(new BasicNameValuePair("password", password));    

				AsyncLogin asyncLogin = new AsyncLogin();
				asyncLogin.execute(nameValuePairs_login);

			}
		}

	}

	public static boolean isEmailValid(String email) {
		String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9]" +
				"[a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

		Pattern pattern = Pattern.compile(EMAIL_PATTERN);

		Matcher matcher = pattern.matcher(email);

		return matcher.matches();
	}

	public static boolean isPasswordValid(String password) {
		// Example: "abc-123" matches, while "pass word" fails on the space and "" fails the
		// minimum length of 1.
		String PASSWORD_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}";

		Pattern pattern = Pattern.compile(PASSWORD_PATTERN);

		Matcher matcher = pattern.matcher(password);

		return matcher.matches();
	}

	public void forgotPassword(){
		Log.d ("forgot password", "true");
	}

	public void registerFacebook() {
	}

	public void registerGoogle() {
	}

	public void goRegister(View view){

		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);

	}


	/**
	 * Posts the username and password pairs to the login servlet and opens the session with the
	 * same reply format as the Google path, without a progress dialog.
	 */
	protected class AsyncLogin extends AsyncTask<List<NameValuePair>, JSONObject, Boolean> {

		private int codeError = 0;
		@Override
		protected Boolean doInBackground(List<NameValuePair>... params) {
			
			PwitProperties.loadProperties(PwitApplication.getContextStatic());      
			CustomHTTPClient httpclient =
					new CustomHTTPClient(PwitProperties.SERVLET_URL_LOGIN, null, params[0]);
			String retour = httpclient.sendRequestS();

			Log.d ("retour serveur", retour);  
			boolean result = false;
			try {
				Log.d("LOGIN", retour);
				JSONObject responseObj = new JSONObject(retour);
				result = responseObj.getBoolean("success");
				codeError = responseObj.getInt("message");

				if (result) {
					//if success, parse user's informations
					String userinfos = responseObj.getString("data");
					User user = ToUserAdapter.jSonStringToUser(userinfos);
					user.setAuthenticated(3);
					SessionManager.getInstance(LoginActivity.this).createLoginSession(user);
				}


			} catch (JSONException e1) {
				// Erreur de parsing

				e1.printStackTrace();
			}	
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				Intent intent = new Intent(LoginActivity.this, FriendListActivity.class);
				LoginActivity.this.startActivity(intent);
			}
			else {
				Toast.makeText(LoginActivity.this, CodeErrorMapper.getError(LoginActivity.this, codeError), Toast.LENGTH_SHORT).show();


			}
		}


	}

	/**
	 * Sends the logout pairs and stays silent on success; only a failure shows the mapped error
	 * toast.
	 */
	protected class AsyncLogout extends AsyncTask<List<NameValuePair>, Void, Boolean> {


		private int codeError = 0;

		@Override
		protected Boolean doInBackground(List<NameValuePair> ... params) {

			boolean result= false;
			List <NameValuePair> p = null;
			// The idDb and sessionId pairs go in the second constructor argument and the third is
			// null.
			CustomHTTPClient httpclient = new CustomHTTPClient(PwitProperties.SERVLET_URL_LOGOUT, params[0], p);

			String retour = httpclient.sendRequestS(); 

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
			if (!result){

				Toast.makeText(LoginActivity.this, CodeErrorMapper.getError(LoginActivity.this, codeError), Toast.LENGTH_SHORT).show();

			}

		}

	}

}
