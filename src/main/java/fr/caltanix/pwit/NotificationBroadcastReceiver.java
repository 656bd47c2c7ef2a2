/*
 * Handles the broadcasts behind notification actions. Accept and Decline send the friend's id and
 * a status through AsyncFriendAcceptation and cancel the new-friend notification. Reset cancels
 * the pwited notification and restores the wallpaper. Every received intent, matched or not, is
 * then rebroadcast inside the app with its action and friend extra.
 */
package fr.caltanix.pwit;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.caltanix.pwit.utils.BitmapUtilities;

import model.Friend;
import model.StateAccepted;

public class NotificationBroadcastReceiver extends BroadcastReceiver  {

	/**
	 * ACCEPT and DECLINE match the actions set by NotificationsBuilder's pending intents.
	 */
	public static final String ACTION_ACCEPT_INTENT = "fr.caltanix.wallit.ACCEPT";
	public static final String ACTION_DECLINE_INTENT = "fr.caltanix.wallit.DECLINE";
	public static final String ACTION_RESET_WP_INTENT = "fr.caltanix.wallit.RESET_WP";
	public static final String ACTION_ACCEPTED_FRIEND = "fr.caltanix.wallit.REQUEST_FRIEND";

	public static final String REQUEST_FRIEND = "friend";

	/**
	 * NotificationsBuilder posts under id 0, the id that Accept and Decline cancel here.
	 */
	public final static int NOTIF_ID_NEW_FRIEND = 0;        
	public final static int NOTIF_ID_ACCEPTED = 1;        
	public final static int NOTIF_ID_PWITED = 2;    

	private Context pContext;


	@Override
	public void onReceive(Context context, Intent intent) {

		AsyncFriendAcceptation async = new AsyncFriendAcceptation();
		Friend friend = intent.getParcelableExtra("friend");        

		// Stays empty when the intent has no friend extra, and the request is then sent with an
		// empty id.
		String friend_id = "";
		if (friend != null ) {
			friend_id = String.valueOf(friend.getId());  
		}

		pContext = context;

		if (intent.getAction().equals(ACTION_ACCEPT_INTENT)){
			if (friend != null) {
				// Changes only the local object; the new state is passed on through the
				// rebroadcast below.
				friend.setState(new StateAccepted());
			}
			String status = "accept";
			async.execute(friend_id, status);  
			cancelNotification(pContext, NOTIF_ID_NEW_FRIEND);
		}        

		else if (intent.getAction().equals(ACTION_DECLINE_INTENT)){
			String status = "refuse";	
			async.execute(friend_id, status);      
			cancelNotification(pContext, NOTIF_ID_NEW_FRIEND);
		}  

		else if (intent.getAction().equals(ACTION_RESET_WP_INTENT)){
			cancelNotification(pContext, NOTIF_ID_PWITED);
			BitmapUtilities.resetWallpaper(context);
		}


		// setPackage limits the copy to receivers in this app.
		Intent i = new Intent();
		i.setAction(intent.getAction());
		i.putExtra("friend", friend);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);

	}


	public static void cancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNM = (NotificationManager) ctx.getSystemService(ns);
		mNM.cancel(notifyId);
	}



}
