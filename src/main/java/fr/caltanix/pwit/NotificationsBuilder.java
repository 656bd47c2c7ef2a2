/*
 * Builds and posts a notification with Accept and Decline buttons; these broadcast the ACCEPT and
 * DECLINE actions, and tapping the body opens MainActivity. The three pending intents are created
 * once in the constructor, while the title and message can be changed with the setters before
 * afficheNotif posts the notification.
 */
package fr.caltanix.pwit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationsBuilder {

	private String titleNotif;
	private String messageNotif;
	private Context context;
	private PendingIntent AcceptpIntent;
	private PendingIntent DeclinepIntent;
	private PendingIntent DefaultpIntent;

	int numeroNotif = 0;

	/**
	 * One Intent is reused for both broadcasts, and setAction changes it in place before each
	 * getBroadcast call.
	 */
	Intent SDWAintent = new Intent();

	public NotificationsBuilder (String pTitle, String pMessage, Context pContext){

		System.out.println("test_" + pTitle + pMessage);
		titleNotif = pTitle;
		messageNotif = pMessage;
		context = pContext;

		//AcceptpIntent
		AcceptpIntent = PendingIntent.getBroadcast(context, 1, SDWAintent.setAction("fr.caltanix.wallit.ACCEPT"),
				Notification.FLAG_AUTO_CANCEL);

		//DeclinepIntent
		DeclinepIntent = PendingIntent.getBroadcast(context, 2, SDWAintent.setAction("fr.caltanix.wallit.DECLINE"),
				Notification.FLAG_AUTO_CANCEL);

		//DefaultpIntent
		Intent DefaultIntent = new Intent(context, MainActivity.class);
		DefaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 3 keeps this pending intent apart from the broadcast ones, which use 1 and
		// 2.
		DefaultpIntent = PendingIntent.getActivity(context, 3, DefaultIntent, 0);

	}

	public void setTitle(String pTitle){
		titleNotif = pTitle;
	}

	public void setMessage(String pMessage){
		messageNotif = pMessage;

	}

	public String getTitle(){
		return titleNotif;
	}

	public String getMessage(){
		return messageNotif;
	}

	//display the notification
	public Boolean afficheNotif(){


		// Green light blinking one second on and one second off; auto-cancel removes the
		// notification when it is tapped.
		Notification noti = new NotificationCompat.Builder(context)
		.setContentTitle(titleNotif)
		.setContentText(messageNotif)
		.setSmallIcon(R.drawable.ic_launcher)
		.addAction(R.drawable.user_accept2, "Accept", AcceptpIntent)
		.addAction(R.drawable.user_decline, "Decline", DeclinepIntent) 
		.setContentIntent(DefaultpIntent)
		.setLights(0xff00ff00, 1000, 1000)
		.setAutoCancel(true)	
		.build();


		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 0, so each call replaces the previous notification; the method always returns
		// true.
		notifManager.notify(0, noti);

		return true;
	}

}
