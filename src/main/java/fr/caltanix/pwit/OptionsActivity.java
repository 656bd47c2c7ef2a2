package fr.caltanix.pwit;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import fr.caltanix.pwit.utils.SessionManager;

/**
 * Activity with the options menu: settings and log out.
 */
public class OptionsActivity extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, UserSettingActivity.class));
			return true;
		case R.id.action_logout:
			SessionManager.getInstance(this).logoutUser();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
