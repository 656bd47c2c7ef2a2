/*
 * Runs the app under Robolectric from one intent built out of the pwit.share property, starting
 * MainActivity with it. It then repeatedly prints the current screen, waits for the activity that
 * screen starts and builds that one next, until none is started. The two print methods share the
 * static toast count, so each toast is printed once, under the screen where it was first seen.
 */
package fr.caltanix.pwit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, as the launcher (or a share from another app, with
 * -Dpwit.share=<image file or link>) would, then follows each activity it starts and prints each
 * screen. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Toasts already printed; compared with the shadow's running total, so only a newly shown
	 * toast is printed.
	 */
	private static int toasts = 0;

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String share = System.getProperty("pwit.share", "");
		// An existing file is shared as an image stream and any other non-empty value as text; the
		// empty default keeps the launcher intent.
		if (new File(share).isFile()) {
			intent = new Intent(Intent.ACTION_SEND).setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share)));
		} else if (!share.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
		}
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// At most 10 screens, so activities that keep starting each other still end the run.
		for (int screens = 0; activity != null && screens < 10; screens++) {
			print(activity);
			Intent next = null;
			// Up to 100 polls of 50 ms, about 5 seconds, idling the main looper each time so
			// posted work can start the next activity.
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(activity).getNextStartedActivity();
			}
			activity = next == null ? null : (Activity) Robolectric
					.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		// When several toasts came since the last screen, only the latest one's text is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  Toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
	}

	private static void print(View view, String indent) {
		// Gone or invisible views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
					+ (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
		}
		// Children keep the same indent, so a screen prints as a flat list of texts.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
