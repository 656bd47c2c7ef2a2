/*
 * Recognizes 9gag and Dropbox links and returns what is needed to pull the image from the page: a
 * rewritten URL, an element selector and the attribute holding the image address.
 */
package fr.caltanix.pwit.utils;

import android.content.Context;
import android.widget.Toast;

public class DecodeUrl {
	boolean is9gag = false;
	boolean isDropbox = false;

	public static String[] decodeString(String url, Context context) {
		String str9gag = "9gag.com";
		String strDropbox = "dropbox.com";

		// Case-insensitive substring tests anywhere in the URL; 9gag is checked first, so a URL
		// containing both goes to the 9gag branch.
		boolean is9gag = url.toLowerCase().contains(str9gag.toLowerCase());
		boolean isDropbox = url.toLowerCase().contains(strDropbox.toLowerCase());

		// The last part is the whole rest after the first "//", or the whole URL without one.
		String[] separated = url.split("//", 2);
		String[] ret = null;
		
		if(is9gag){
			String finalUrl = "http://"+separated[separated.length - 1];
			String filtreHtml = "img[class=badge-item-img]";
			String baliseUrl = "src";
			ret = new String[]{finalUrl,
					filtreHtml,
					baliseUrl};
		}
		else if(isDropbox){
			String finalUrl = "https://"+separated[separated.length - 1];
			String filtreHtml = "img[class=content-shadow]";
			String baliseUrl = "src";
			ret = new String[]{finalUrl,
					filtreHtml,
					baliseUrl};
		}
		else {
			// Unsupported hosts get a long toast and a null result, so callers must check for null
			// before indexing the array.
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(
					context,
					"Cette application n'est pas compatible si vous voulez que votre application soit compatible contactez-nous",
					duration);
			toast.show();
		}
		return ret;
	}
}
