/*
 * Shows the app's settings screen from the settings XML resource and turns three of its
 * preferences into buttons that open the default-wallpaper, change-password and about activities.
 * The default-wallpaper entry also carries an icon built from the image stored at the default
 * wallpaper path. That icon is refreshed on creation and again on every resume, so a wallpaper set
 * or removed in the opened activity shows up on return.
 */
package fr.caltanix.pwit;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import fr.caltanix.pwit.utils.PwitProperties;

import java.io.File;

public class UserSettingActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);
		
		// Each key must match a preference in the settings XML; findPreference returns null for an
		// unknown key, and the next call would then throw.
		Preference defWP = this.findPreference("button_default_wallpaper");
		defWP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled.
                goToSetDefaultWallpaperActivity();
                return true;
            }
		});
		
		Preference changePsw = this.findPreference("button_change_password");
		changePsw.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
            public boolean onPreferenceClick(Preference preference) {
                goToChangePasswordActivity();
                return true;
            }
		});
		
		Preference about = this.findPreference("action_about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
            public boolean onPreferenceClick(Preference preference) {
                goToAboutActivity();
                return true;
            }
		});

		PwitProperties.loadProperties(this);

		// Display default wallpaper icon if necessary
		updateDefaultWallpaperIcon();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		updateDefaultWallpaperIcon();
	}
	
	public void goToSetDefaultWallpaperActivity(){
		Intent intent = new Intent(UserSettingActivity.this, SetDefaultWallpaperActivity.class);
	    startActivity(intent);
	}
	
	public void goToChangePasswordActivity(){
		Intent intent = new Intent(UserSettingActivity.this, ChangePasswordActivity.class);
	    startActivity(intent);
	}
	
	public void goToAboutActivity(){
        Intent i = new Intent(UserSettingActivity.this, AboutActivity.class);
        startActivity(i);
    }
	
	public void updateDefaultWallpaperIcon(){
		Preference button = findPreference("button_default_wallpaper");
		File file = new File(PwitProperties.DEFAULT_WALLPAPER_PATH);
		// With no file the icon is cleared rather than left at an earlier bitmap, so a removed
		// default wallpaper stops showing.
		if(file.exists()){
        	BitmapDrawable bm = new BitmapDrawable(getResources(),PwitProperties.DEFAULT_WALLPAPER_PATH); 
        	button.setIcon(bm);
    	} else {
    		button.setIcon(null);
    	}
	}
	
}
