package fr.caltanix.pwit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import fr.caltanix.pwit.utils.PwitProperties;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		PwitProperties.loadProperties(this);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version,
				PwitProperties.APP_ID_VERSION));
	}
}
