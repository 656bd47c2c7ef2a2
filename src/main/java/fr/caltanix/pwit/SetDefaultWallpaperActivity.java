package fr.caltanix.pwit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import fr.caltanix.pwit.utils.BitmapUtilities;
import fr.caltanix.pwit.utils.PwitProperties;

import java.io.File;

/**
 * Chooses the default wallpaper, the one a received wallpaper can be reset to.
 */
public class SetDefaultWallpaperActivity extends Activity {

	private static final int REQUEST_PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_default_wallpaper);
		PwitProperties.loadProperties(this);
		showDefaultWallpaper();
	}

	public void pickDefaultWallpaper(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	public void removeDefaultWallpaper(View view) {
		new File(PwitProperties.DEFAULT_WALLPAPER_PATH).delete();
		showDefaultWallpaper();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			Bitmap bitmap = BitmapUtilities.decodeSampledBitmap(this, data.getData(),
					getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			if (bitmap == null) {
				Toast.makeText(this, R.string.error_null_wallpaper, Toast.LENGTH_SHORT).show();
			} else {
				BitmapUtilities.saveBitmapToFile(this, new File(PwitProperties.DEFAULT_WALLPAPER_PATH), bitmap, false);
			}
			showDefaultWallpaper();
		}
	}

	private void showDefaultWallpaper() {
		ImageView preview = (ImageView) findViewById(R.id.default_wallpaper_preview);
		Bitmap bitmap = BitmapFactory.decodeFile(PwitProperties.DEFAULT_WALLPAPER_PATH);
		if (bitmap != null) {
			preview.setImageBitmap(bitmap);
		} else {
			preview.setImageResource(R.drawable.ic_launcher);
		}
	}
}
