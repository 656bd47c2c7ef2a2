/*
 * Handles GCM intents delivered by a wakeful broadcast receiver, dispatching on the message type
 * and, for regular messages, on the "GCMType" extra. Friend requests produce a notification with
 * accept and decline broadcast actions. Accepted requests produce a plain notification. Both also
 * send an in-app friend-list update. Any other GCMType is treated as a wallpaper message: a
 * notification with a reset action is built and handed, with the picture id, to
 * RetrieveImageAndSetWallpaperTask. Send-error and deleted types show a plain text notification.
 * The helpers rely on the `context` field, which onHandleIntent sets before anything else.
 */
package fr.caltanix.pwit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.caltanix.pwit.utils.PwitProperties;
import fr.caltanix.pwit.utils.ToUserAdapter;

import model.Friend;

public class GcmIntentService extends IntentService {
	/**
	 * Reassigned at the start of every onHandleIntent. loadImageAsWallpaper and
	 * sendUpdateFriendListBroadcast read it.
	 */
	private Context context;
	private PendingIntent DefaultpIntent;
	
	public GcmIntentService() {
	    super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		context = getApplicationContext();
		PwitProperties.loadProperties(context);
		
		Intent DefaultIntent = new Intent(context, MainActivity.class);
		DefaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with no flags, so every notification's content intent resolves to the
		// same PendingIntent that opens MainActivity.
		DefaultpIntent = PendingIntent.getActivity(context, 0, DefaultIntent, 0);
		
		Bundle extras = intent.getExtras();
		
		Log.i("GCM", "onHandleIntent: "+extras.toString());

	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    String messageType = gcm.getMessageType(intent);

	    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
	        /*
	         * Filter messages based on message type; other message types
	         * are ignored.
	         */
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	            sendNotification("Send error: " + extras.toString());
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	            sendNotification("Deleted messages on server: " +
	                extras.toString());
	        // If it's a regular GCM message, do some work
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	        	Log.d("GCM", "Message Type :" + extras.getString("GCMType"));
	        	// The comparison ignores case, so "Friend_Request" takes this branch too.
	        	if(extras.getString("GCMType").equalsIgnoreCase("friend_request")){
	        		Log.d("GCM", "Friend Request : "+extras.getString("friend"));
	        		try {
						Friend friend = ToUserAdapter.jSonStringToFriend(extras.getString("friend"));
						
						// need to send parcelable object
						Intent ACCintent = new Intent(this, NotificationBroadcastReceiver.class);
						ACCintent.setAction("fr.caltanix.wallit.ACCEPT");
						ACCintent.putExtra("friend", friend);
						// Accept and decline share request code 0 but use different actions, so
						// they are separate PendingIntents. FLAG_UPDATE_CURRENT replaces the
						// friend extra on an existing one of the same action.
						PendingIntent AcceptpIntent = PendingIntent.getBroadcast(context, 0, ACCintent, PendingIntent.FLAG_UPDATE_CURRENT | Notification.FLAG_AUTO_CANCEL);
						
						// need to send parcelable object
						Intent DECintent = new Intent(this, NotificationBroadcastReceiver.class);
						DECintent.setAction("fr.caltanix.wallit.DECLINE");
						DECintent.putExtra("friend", friend);
						PendingIntent DeclinepIntent = PendingIntent.getBroadcast(context, 0, DECintent, PendingIntent.FLAG_UPDATE_CURRENT | Notification.FLAG_AUTO_CANCEL);
						
						Notification noti = new NotificationCompat.Builder(context)
							.setContentTitle(getText(R.string.app_name))
							.setContentText(friend.getUsername()+" "+getResources().getString(R.string.notif_add_you))
							.setSmallIcon(R.drawable.ic_launcher)
							.addAction(R.drawable.user_accept2,getResources().getString(R.string.notif_accept),AcceptpIntent)
							.addAction(R.drawable.user_decline,getResources().getString(R.string.notif_decline),DeclinepIntent)
							.setContentIntent(DefaultpIntent)
							.setVibrate(new long[] { 100, 300, 100, 500,100, 300 })
							.setLights(Color.GREEN, 1000, 1000)
							.setAutoCancel(true)
						    .setPriority(Notification.PRIORITY_MAX)
							.build();
						
						NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						// One id for all friend requests: a new one replaces any earlier one still
						// shown rather than stacking.
						mNotificationManager.notify(NotificationBroadcastReceiver.NOTIF_ID_NEW_FRIEND, noti);	
						// if user is in the list, update it
						sendUpdateFriendListBroadcast(friend, "friend_request");
						// Releases the receiver's wake lock only after the notification and
						// broadcast have gone out. An exception earlier in the block skips this
						// call.
						WakefulBroadcastReceiver.completeWakefulIntent(intent);
					} catch (Exception e) {
						
						e.printStackTrace();
					}
	        	}else if(extras.getString("GCMType").equalsIgnoreCase("friend_request_accepted")){
	        		Log.d("GCM", "Friend Request : "+extras.getString("friend"));
	        		try {
						Friend friend = ToUserAdapter.jSonStringToFriend(extras.getString("friend"));
						
						// Unlike the wallpaper path, this uses the username with no fallback, so a
						// null username shows as "null".
						String user_friend = friend.getUsername();
						Notification noti = new NotificationCompat.Builder(context)
						.setContentTitle(getText(R.string.app_name))
						.setContentText(user_friend+" "+getResources().getString(R.string.notif_accepted_you))
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentIntent(DefaultpIntent)
						.setVibrate(new long[] { 100, 300, 100, 500,100, 300 })
						.setLights(Color.GREEN, 1000, 1000)
						.setAutoCancel(true)
					    .setPriority(Notification.PRIORITY_MAX)
						.build();
					
						NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
						// Accepted requests use their own id, so they replace each other but never a
						// pending request notification.
						mNotificationManager.notify(NotificationBroadcastReceiver.NOTIF_ID_ACCEPTED, noti);
						// if user is in the list, update it
						sendUpdateFriendListBroadcast(friend, "friend_request_accepted");
						WakefulBroadcastReceiver.completeWakefulIntent(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}else{
	        		// Every other GCMType value, not only a wallpaper type, reaches this branch.
	        		loadImageAsWallpaper(extras, intent);
	        	}
	        }
	    }
	}
	
	/**
	 * picture_id is parsed outside the try, so a missing or non-numeric value throws out of this
	 * method. The sender's name falls back in order: username, then first and last name when both
	 * are set, then mail, then "Someone". For example, a null username, a first name with a null
	 * last name, and a mail "m" give "m".
	 */
	private void loadImageAsWallpaper(Bundle extras, Intent intent){
		// get the pictureId from bundle
		int pictureId = Integer.parseInt(extras.getString("picture_id"));
		try {
			Friend friend = ToUserAdapter.jSonStringToFriend(extras.getString("friend"));
			
			String friendName = "Someone";
			if(friend.getUsername()!=null){
				friendName = friend.getUsername();
			}else if(friend.getFirstname()!=null && friend.getLastname()!=null){
				friendName = friend.getFirstname()+" "+friend.getLastname();
			}else if(friend.getMail()!=null){
				friendName = friend.getMail();
			}
			
			// need to send parcelable object
			Intent SDWAintent = new Intent(this, NotificationBroadcastReceiver.class);
			SDWAintent.setAction("fr.caltanix.wallit.RESET_WP");
			SDWAintent.putExtra("friend", friend);
			// One RESET_WP PendingIntent is shared by all wallpaper notifications, and its friend
			// extra is replaced each time.
			PendingIntent SDWApIntent = PendingIntent.getBroadcast(context, 0, SDWAintent, PendingIntent.FLAG_UPDATE_CURRENT | Notification.FLAG_AUTO_CANCEL);
			
			Notification noti = new NotificationCompat.Builder(context)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(friendName+" "+getResources().getString(R.string.notif_has_set_wp))
				.setSmallIcon(R.drawable.ic_launcher)
				.addAction(R.drawable.reset_wp,getResources().getString(R.string.notif_reset_wp),SDWApIntent)
				.setContentIntent(DefaultpIntent)
				.setLights(Color.GREEN, 1000, 1000)
				.setAutoCancel(true)
			    .setPriority(Notification.PRIORITY_MAX)
				.build();
			
			Tracker t = ((PwitApplication) getApplication()).getTracker();
			// execute asynchronous image download and set the wallpaper
			new RetrieveImageAndSetWallpaperTask(t).execute(pictureId, noti, intent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a plain text notification titled "Wallit" through NotificationsBuilder.
	 */
	private void sendNotification(String msg) {
		NotificationsBuilder notif = new NotificationsBuilder("Wallit", msg, this);
    	notif.afficheNotif();
	}
	
	/**
	 * The friend is sent as a parcelable extra alongside its GCM type.
	 */
	private void sendUpdateFriendListBroadcast(Friend friend, String type){
		Intent updateListIntent = new Intent();
		updateListIntent.setAction("fr.caltanix.wallit.UPDATE_FRIEND");
		updateListIntent.putExtra("friend", friend);
		updateListIntent.putExtra("GCMType", type);
		// Kept inside this app: the friend list, if open, gets the updated friend and its GCM type.
		updateListIntent.setPackage(context.getPackageName());
		context.sendBroadcast(updateListIntent);
	}
}
