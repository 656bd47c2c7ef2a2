package fr.caltanix.pwit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.caltanix.pwit.ServerCall.CustomHTTPClient;
import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.SessionManager;

import java.io.IOException;

import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a received picture from the server and sets it as wallpaper, then shows the given
 * notification. params: picture id (Integer), notification, the wakeful intent to release.
 */
public class RetrieveImageAndSetWallpaperTask extends AsyncTask<Object, Void, Boolean> {

	private Tracker tracker;
	private Notification notification;
	private Intent intent;
	private Context context = PwitApplication.getContextStatic();

	public RetrieveImageAndSetWallpaperTask(Tracker tracker) {
		this.tracker = tracker;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		int pictureId = (Integer) params[0];
		notification = (Notification) params[1];
		intent = (Intent) params[2];

		CustomHTTPClient client = new CustomHTTPClient(PwitProperties.SERVLET_URL_GETPICTURE);
		User logedUser = SessionManager.getInstance(context).getCurrentUSer();
		client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_SESSIONID, logedUser.getSession_id());
		client.addRequestHeader(PwitProperties.SERVLET_KEY_HEADER_ID, String.valueOf(logedUser.getId()));
		client.addRequestParameter("picture_id", String.valueOf(pictureId));

		boolean result = false;
		try {
			HttpResponse response = client.sendRequest();
			if (response != null) {
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					WallpaperManager.getInstance(context).setBitmap(bitmap);
					result = true;
				} else {
					Log.e("WALLPAPER", new String(data));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		tracker.send(new HitBuilders.EventBuilder().setCategory("Wallpaper")
				.setAction("Received").setLabel(result ? "SetOK" : "SetFailed").build());
		if (result) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NotificationBroadcastReceiver.NOTIF_ID_PWITED, notification);
		}
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
