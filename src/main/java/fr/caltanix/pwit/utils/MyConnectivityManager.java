/*
 * Answers whether the device may use the network now, combining the active network's state with
 * the user's "onlyWifi" preference and optionally explaining a refusal with a toast.
 */
package fr.caltanix.pwit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import fr.caltanix.pwit.R;

public class MyConnectivityManager {
	public static boolean isOnline(Context context,boolean showToast) {
		boolean ret = true;
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo == null || !netInfo.isConnected()) {
	    	ret = false;
	    	if (showToast){
	    		Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
	    	}
	    }
	    return ret;
	}
	
	public static boolean isAuthorizedToShare(Context context,boolean showToast) {
		boolean ret = true;
		// When offline, isOnline has already shown the no_internet toast, so this only returns
		// false. On a non-wifi network, sharing is refused exactly when onlyWifi is true: mobile
		// data with onlyWifi set gives false and the no_internet_no_data toast.
		if(isOnline(context,showToast)){
			 ConnectivityManager cm =
				        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo netInfo = cm.getActiveNetworkInfo();
			   
			if(netInfo.getType() != ConnectivityManager.TYPE_WIFI){
				if(!isDataEnabled(context)){
					ret = false;
					if (showToast){
			    		Toast.makeText(context, R.string.no_internet_no_data, Toast.LENGTH_LONG).show();
			    	}
				}
			}
		}
		else{
			ret = false;
		}
		return ret;
	}
	
	public static boolean isDataEnabled(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    // A missing preference reads as false, so mobile data is allowed by default.
	    boolean ret = !settings.getBoolean("onlyWifi", false);
	    return ret;
	}
}
