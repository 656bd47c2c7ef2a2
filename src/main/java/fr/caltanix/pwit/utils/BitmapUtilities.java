package fr.caltanix.pwit.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading, scaling and saving images, and the default wallpaper kept at
 * PwitProperties.DEFAULT_WALLPAPER_PATH.
 */
public class BitmapUtilities {

	/**
	 * The file path behind a gallery content uri; a file uri gives its own path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String path = contentUri.getPath();
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Decodes the image scaled down by a power of two, as little as keeps it at least
	 * reqWidth x reqHeight; null when it can't be read.
	 */
	public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream input = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();

			options.inSampleSize = 1;
			while (options.outHeight / (options.inSampleSize * 2) >= reqHeight
					&& options.outWidth / (options.inSampleSize * 2) >= reqWidth) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			input = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the bitmap as PNG; with addToGallery the media scanner is told about the file.
	 */
	public static void saveBitmapToFile(Context context, File file, Bitmap bitmap, boolean addToGallery) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (addToGallery) {
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
		}
	}

	/**
	 * Keeps the current wallpaper as the default one when none is stored yet.
	 */
	public static void saveCurrentWPAsDefaultIfNecessary(Context context) {
		File file = new File(PwitProperties.DEFAULT_WALLPAPER_PATH);
		if (!file.exists()) {
			ParcelFileDescriptor current = WallpaperManager.getInstance(context)
					.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
			if (current != null) {
				Bitmap bitmap = BitmapFactory.decodeFileDescriptor(current.getFileDescriptor());
				if (bitmap != null) {
					saveBitmapToFile(context, file, bitmap, false);
				}
			}
		}
	}

	/**
	 * Puts the default wallpaper back, when there is one.
	 */
	public static void resetWallpaper(Context context) {
		PwitProperties.loadProperties(context);
		Bitmap bitmap = BitmapFactory.decodeFile(PwitProperties.DEFAULT_WALLPAPER_PATH);
		if (bitmap != null) {
			try {
				WallpaperManager.getInstance(context).setBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
