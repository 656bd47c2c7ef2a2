/*
 * Previews an image chosen for a friend, uploads it to the server on request and reports success
 * back to the calling activity, with AdMob banner and interstitial ads around it. onCreate reads
 * the image Uri and Friend from the intent extras, decodes and shows the image, and sets the
 * result to cancelled until an upload succeeds. sendImage checks that sharing is allowed and
 * starts AsyncSendImage. That task builds the progress dialog in the shared dialog field and posts
 * the image as a multipart request with session headers. It then either finishes with RESULT_OK or
 * shows the mapped error and re-enables the send button, sending analytics events, timings and
 * exceptions along the way.
 */
package fr.caltanix.pwit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.BitmapUtilities;
import fr.caltanix.pwit.utils.CodeErrorMapper;
import fr.caltanix.pwit.utils.MyConnectivityManager;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import model.Friend;
import model.User;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends Activity {

	// Create an ad.
	private InterstitialAd interstitial;

	// AdMob ad unit ID.
	private static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	public static final int FROM_BROWSE	=	1;
	public static final int FROM_CAMERA	=	2;

	Uri imageUri;
	public ProgressDialog dialog;

	/**
	 * Stays null when decoding fails; sendImage refuses to upload in that case.
	 */
	Bitmap	selectedWallpaper	=	null;

	int friendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);

		// Get arguments
		Intent intent = getIntent();
		// Both extras are required: with no extras bundle, or no friend parcel, these lines throw.
		imageUri = (Uri) intent.getExtras().get("imageUri");

		Friend friend = intent.getExtras().getParcelable("friend");
		friendId = friend.getId();

		// Compute optimal image size
		// Get screen height
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// Load image
		this.selectedWallpaper = BitmapUtilities.decodeSampledBitmap(this,imageUri,width,height);

		// Set default responseState as cancelled
		setResult(RESULT_CANCELED);

		// Display wallpaper in image view
		ImageView imageView = (ImageView) findViewById(R.id.imgPreview);
		imageView.setImageBitmap(selectedWallpaper);

		// Set sendButton text
		BootstrapButton send_button = (BootstrapButton) findViewById(R.id.button_sendImage);
		send_button.setText("Pwit "+friend.getUsername().toString());

		//We boot Admob Ad
		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(MY_AD_UNIT_ID);

		// Create ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		int i;
		// Each id in TESTS_DEVICE_LIST is registered as a test device; the same list is added
		// again to the banner request below.
		for(i=0;i<PwitProperties.TESTS_DEVICE_LIST.length ; i++)
		{
			adRequestBuilder.addTestDevice(PwitProperties.TESTS_DEVICE_LIST[i]);
		}

		// Begin loading your interstitial.
		interstitial.loadAd(adRequestBuilder.build());

		//Admob Banner Ad.
		AdView adView = (AdView) findViewById(R.id.adView2);
		AdRequest.Builder adRequestBuilderBanner = new AdRequest.Builder();
		for(i=0;i<PwitProperties.TESTS_DEVICE_LIST.length ; i++)
		{
			adRequestBuilderBanner.addTestDevice(PwitProperties.TESTS_DEVICE_LIST[i]);
		}
		adView.loadAd(adRequestBuilderBanner.build());
	}

	/**
	 * Returns false when the interstitial has not finished loading, which onPostExecute uses to
	 * hold back the counter increment.
	 */
	public boolean displayInterstitial() {
	  // If the interstitial is loaded, display it.
		boolean displayed = false;
	    if (interstitial.isLoaded()) {
	    	Log.d("Ads","interstitial is loaded");
	        interstitial.show();
	        displayed = true;
	      }
	    return displayed;
	}


	//-----------------------------------------------------------
	// 						POSTPIC
	//-----------------------------------------------------------

	public void sendImage(View v){
		// Called with the clicked view; returns at once when sharing is not authorized, and with
		// no decoded wallpaper only a toast is shown.
		if(!MyConnectivityManager.isAuthorizedToShare(this, true)){
			return;
		}
		if(this.selectedWallpaper!=null){
			// Send the image to the server in the background
			AsyncSendImage asy =  new AsyncSendImage(this);
			asy.execute();
		} else {
			Toast.makeText(this, R.string.error_null_wallpaper, Toast.LENGTH_SHORT).show();
		}
	}

	protected class AsyncSendImage extends AsyncTask<Void,Void,Boolean> {

		private Context context = null;
		/**
		 * codeError stays 0 and raisedException holds the cause when the request or parsing fails,
		 * so onPostExecute can tell a local failure from a server refusal.
		 */
		private int codeError = 0;
		String serverResponse;
		Tracker tracker;
		Exception raisedException;
		long timeStartSendWallPaper_ms;

		public AsyncSendImage(Context context){
			this.context= context;
			// The dialog is stored in the activity's dialog field, not in the task, and
			// onPostExecute sets that field back to null after dismissing it.
			dialog = new ProgressDialog(this.context,ProgressDialog.THEME_HOLO_DARK);
			dialog.setMessage(getText(R.string.send_wallpaper));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);

			//We retrieve the tracker for analytics.
			tracker = ((PwitApplication) getApplication()).getTracker();
		}

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            BootstrapButton send_button = (BootstrapButton) findViewById(R.id.button_sendImage);
            // Disabling the button keeps a second tap from starting a parallel upload; it is
            // re-enabled only on failure.
            send_button.setEnabled(false);
            dialog.show();

            Log.d("Ads","Count ="+SessionManager.getInstance(context).getInterstitialCount());

            //We store the time to send an image
            timeStartSendWallPaper_ms = System.currentTimeMillis();

            //Control done
    		Tracker t = ((PwitApplication) getApplication()).getTracker();
    		// getByteCount is the size of the decoded bitmap in memory, not of the PNG that will
    		// be uploaded.
    		t.send(new HitBuilders.EventBuilder()
    		    .setCategory("ValidationActivity")
    		    .setAction("SendWallPaper")
    		    .setLabel("Size")
    		    .setValue(selectedWallpaper.getByteCount())
    		    .build());
        }

		@Override
		protected Boolean doInBackground(Void... params) {
			// Create a new HttpClient and Post Header
			CustomHTTPClient client = new CustomHTTPClient(PwitProperties.SERVLET_URL_POSTPICTURE);
			client.setParameter("http.useragent", System.getProperty("http.agent"));

			boolean result = false;

			try {
				// Only send if a wallpaper was loaded
				if(selectedWallpaper!=null){

					// Get image as stream
					ByteArrayInputStream bs;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument 0 is ignored and the full bitmap is
					// encoded.
					selectedWallpaper.compress(Bitmap.CompressFormat.PNG, 0, bos);
					byte[] bitmapdata = bos.toByteArray();
					bos.close();

					// Wrap the bytes in a stream
					bs = new ByteArrayInputStream(bitmapdata);
					InputStreamBody inputStreamBody = new InputStreamBody(bs, "MyPic.jpg");

					// The session id and user id of the current session user travel as headers,
					// while the image and friend id go in the multipart body.
					User logedUser = SessionManager.getInstance(ValidationActivity.this).getCurrentUSer();

					// Add session Id
					client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_SESSIONID,	logedUser.getSession_id());
					// Add user Id
					client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID,	String.valueOf(logedUser.getId()));

					//Build the multi part request
					MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
					multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

					//Post image
					multipartEntity.addPart("userfile", inputStreamBody);

					//Post friendId
					multipartEntity.addPart("friendid", new StringBody(String.valueOf(friendId), ContentType.TEXT_PLAIN));

					client.setRequestEntity(multipartEntity.build());

					//Send the request and wait for the response.
					serverResponse = client.sendRequestS();

					// Log the response
					Log.d("VALIDATION",serverResponse);

					bs.close();

					// Parse the server response
					JSONObject responseObj = new JSONObject(serverResponse);
					// If the body is not JSON or has no success key, JSONException leaves result
					// false; message is read as an integer code for CodeErrorMapper.
					result	= responseObj.getBoolean("success");
					this.codeError	=	responseObj.getInt("message");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				this.raisedException = e;
			} catch (IOException e) {
				e.printStackTrace();
				this.raisedException = e;
			} catch (JSONException e) {
				e.printStackTrace();
				this.raisedException = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Errors while dismissing are swallowed, and the finally block clears the shared field
			// even then.
			try{
			    if (dialog != null && dialog.isShowing())
			        dialog.dismiss();
			} catch(Exception e){
				//nothing
			}finally{
			    dialog = null;
			}

			// Records the elapsed milliseconds since onPreExecute, labelled by outcome.
			tracker.send(new HitBuilders.TimingBuilder()
		    	.setCategory("Wallpaper")
		    	.setValue(System.currentTimeMillis() - timeStartSendWallPaper_ms)
		    	.setVariable("Send")
		    	.setLabel(result? "SendOK":"SendFailed")
		    	.build());

			if(result){
				//Set result as OK
				((ValidationActivity) context).setResult(RESULT_OK);

				//Close the activity
				((ValidationActivity) context).finish();

				//We display the interstitial only if necessary
				boolean displayed = true;
				// displayed starts true, so the counter advances after every success. It stays put
				// only when the count equals displayAddAtCount and the interstitial is not yet
				// loaded, so the next success tries to show the ad again. Example: count at
				// displayAddAtCount with the ad loaded shows the ad and increments the counter;
				// with the ad not loaded, nothing is shown and the counter is unchanged.
				if(SessionManager.getInstance(context).getInterstitialCount()==SessionManager.displayAddAtCount){
					displayed = displayInterstitial();
				}
				if(displayed){
					SessionManager.getInstance(context).incrementInterstitialCount();
				}

			} else {
				// codeError is still 0 when the failure came from an exception, and serverResponse
				// is null if that exception occurred before a reply arrived.
				String errorString = CodeErrorMapper.getError(context, codeError) ;
				HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
				exceptionBuilder.setFatal(false);
				// A local exception's message and stack trace go into the analytics description;
				// otherwise the mapped server error does.
				if(this.raisedException!=null){
					exceptionBuilder.setDescription("Server response : "+serverResponse+"\n"+this.raisedException.getMessage()+"\n"+Log.getStackTraceString(this.raisedException));
				} else {
					exceptionBuilder.setDescription("Server response : "+serverResponse+"\n"+errorString);
				}
				tracker.send(exceptionBuilder.build());
				Toast.makeText(ValidationActivity.this,errorString,Toast.LENGTH_SHORT).show();
				BootstrapButton send_button = (BootstrapButton) findViewById(R.id.button_sendImage);
				// Re-enabling lets the user retry after the error toast.
				send_button.setEnabled(true);
			}
		}
	}
}
