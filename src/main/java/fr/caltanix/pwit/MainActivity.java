/*
 * Acts as the entry screen: it reads a shared ACTION_SEND intent, then routes the user either to
 * the friend list or to the login screen. Shared text is turned by DecodeUrl into a page address,
 * a selector and an attribute, and the background task scrapes the image with Jsoup and saves it
 * as a PNG. A shared image is resolved straight to a file URI. The task also loads properties and
 * saves the current wallpaper if needed. The three fields carry the shared data from onCreate to
 * the task and are cleared after routing.
 */
package fr.caltanix.pwit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import fr.caltanix.pwit.utils.BitmapUtilities;
import fr.caltanix.pwit.utils.DecodeUrl;
import fr.caltanix.pwit.utils.MyConnectivityManager;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends Activity {  
	private Uri sharedImageUri = null;
	private String sharedText = null;
	/**
	 * By its use in AsyncLoader, index 0 is the page URL, 1 a CSS selector and 2 the attribute
	 * that holds the image address.
	 */
	private String[] resultUrl = null;	

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		getActionBar().hide();

		setContentView(R.layout.activity_main);
		ProgressBar mProgress = (ProgressBar) findViewById(R.id.progressBar);

		// Tints the indeterminate spinner white.
		mProgress.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF,
				android.graphics.PorterDuff.Mode.SRC_IN);

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Only ACTION_SEND with a MIME type is examined; any other launch goes straight to routing
		// with nothing shared.
		if (Intent.ACTION_SEND.equals(action) && type != null) {

			if ("text/plain".equals(type)) {

				Context ctx = this.getApplicationContext();  
				sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				// recupere l'url du site ou se trouve limage et recupere l'image grace a jsoup.
				resultUrl = DecodeUrl.decodeString(sharedText, ctx);

				sharedImageUri = null;

			} else if (type.startsWith("image/")) {
				handleSendImage(intent); // Handle single image being sent
			} else {
				sharedImageUri = null;
				sharedText = null;
			}
		}

		new AsyncLoader().execute();                                      

	}



	void handleSendImage(Intent intent) {
		Uri sharedUri = intent
				.getParcelableExtra(Intent.EXTRA_STREAM);
		// Turns the content URI into a file path and then into a file URI for FriendListActivity.
		File f = new File(BitmapUtilities.getRealPathFromURI(this, sharedUri));
		sharedImageUri = Uri.fromFile(f);

	}


	protected class AsyncLoader extends AsyncTask<Void, Void, Void>{

		private boolean isOnline = false;

		@Override
		protected Void doInBackground(Void... params) {

			// Connectivity is checked here and used in onPostExecute to decide the route.
			isOnline = MyConnectivityManager.isOnline(MainActivity.this, false);
			// initialisation des properties
			PwitProperties.loadProperties(MainActivity.this);
			// enregistrement du wallpaper courant si non défini
			BitmapUtilities.saveCurrentWPAsDefaultIfNecessary(MainActivity.this);

			if(resultUrl!=null){

				try {

					Document document = Jsoup.connect(resultUrl[0]).get();
					// Jsoup's Elements.attr returns the value from the first matched element that
					// has the attribute, or "" if none does; an empty value makes new URL throw
					// MalformedURLException, which is caught below.
					Elements img = document.select(resultUrl[1]);
					String imgSrc = img.attr(resultUrl[2]);
					URL imgUrl = new URL(imgSrc);
					String protocol = imgUrl.getProtocol();
					// Only http and https addresses are opened; any other scheme takes the
					// IOException path and leaves sharedImageUri null.
					if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
						throw new java.net.MalformedURLException("Unsupported image URL scheme: " + protocol);
					}
					InputStream input = imgUrl.openStream();		
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE)
					.format(new Date());   
					// Saved as IMG_ plus a yyyyMMdd_HHmmss timestamp with a .png extension under
					// IMAGE_STORAGE_PATH.
					File file = new File (PwitProperties.IMAGE_STORAGE_PATH + File.separator + "IMG_"+ timeStamp + ".png");
					BitmapUtilities.saveBitmapToFile(MainActivity.this, file, bitmap, true);
					// Set only after the bitmap is saved, so any failure above leaves it null.
					sharedImageUri = Uri.fromFile(file);

				} catch (IOException e) {
					e.printStackTrace();
				}

			}


			return null;
		}         


		@Override
		protected void onPostExecute(Void v){


			//on vérifie si il y a une connexion internet et que l'utilisateur est authentifie pour afficher la liste d'amis 
			if(SessionManager.getInstance(MainActivity.this).isLoggedIn() && isOnline){ 

				Intent intent = new Intent(MainActivity.this, FriendListActivity.class);
				if (sharedImageUri != null){             
					intent.putExtra("sharedImageUri", sharedImageUri);  
				}
				else
					if(sharedImageUri == null && resultUrl!=null){
						Toast toast = Toast.makeText(MainActivity.this, "Ce fichier n'est pas une image", Toast.LENGTH_LONG);
						toast.show(); 
					}
				startActivity(intent); 
			}
			else{
				// When logged out or offline, any shared content is dropped.
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(intent);

			}
			//libere la mémoire
			sharedImageUri = null; 
			sharedText = null;
			resultUrl = null; 
		}    
	}

}
