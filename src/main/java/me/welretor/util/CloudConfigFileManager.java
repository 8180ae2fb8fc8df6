/*
 * An IntentService that downloads the zip named by the ZIPURL extra into the private file
 * assets.zip and reports percent progress through the ResultReceiver extra. It then opens the zip,
 * picks the images named by the current event config's grid and update entries, resamples them and
 * saves them as PNG app files. The static helpers save the config's settings into per-event
 * SharedPreferences with lowercase keys and read them back. getImageNameToLoad maps a base name to
 * a density-specific file name. Writing and reading images both go through it, so the two always
 * resolve to the same file.
 */
package me.welretor.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.Admin;
import me.welretor.api.model.Grid;
import me.welretor.api.model.Settings;
import me.welretor.api.model.UpdateObjects;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.ImageResizer;

import org.apache.commons.lang.StringUtils;

/**
 * Service that downloads into app files a .zip with images in different density
 * formats and saves the ones matching the device density.
 */
public class CloudConfigFileManager extends IntentService {

	private static final String TAG = "CloudSyncService";
	/**
	 * Filled with the event id, e.g. "abc" gives "config_prefs_abc", so each event keeps its own
	 * settings file.
	 */
	private static final String CONFIG_PREFERENCES_FILE_NAME = "config_prefs_%s";

	public static final String CLOUD_CONFIG_RECEIVER = "CloudConfigReceiver";

	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;
	private static final String CONFIG_FILE = "config_file.dat";
	private static final String ZIP_FILE = "assets.zip";
	public static final String ZIPURL = "ZIPURL"; // Extra key of the zip url

	public CloudConfigFileManager() {
		super(TAG);
	}

	private static synchronized String getCurrentConfigPrefFileName(Context context) {
		// Fails with a NullPointerException if no event config is loaded.
		String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
		return String.format(CONFIG_PREFERENCES_FILE_NAME, eventId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra(ZIPURL);
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(CLOUD_CONFIG_RECEIVER);
		try {
			URL url = new URL(urlToDownload);
			// This connection only supplies the content length. The bytes themselves are read
			// through a second stream from url.openStream().
			URLConnection conexion = url.openConnection();
			conexion.connect();
			// getting file length
			int lenghtOfFile = conexion.getContentLength();
			// input stream to read file - with 8k buffer
			InputStream input = new BufferedInputStream(url.openStream());
			// Output stream to write file
			OutputStream output = openFileOutput(ZIP_FILE, MODE_PRIVATE);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....

				Bundle resultData = new Bundle();
				// Example: with a length of 512000, after 256000 bytes it sends 50. A length of 0
				// makes this long division throw, and the catch below then sends STATUS_ERROR.
				resultData.putInt("progress", (int) (total * 100 / lenghtOfFile));
				if (receiver != null)
					receiver.send(STATUS_RUNNING, resultData);
				// writing data to file
				output.write(data, 0, count);
			}
			// flushing output
			output.flush();
			// closing streams
			output.close();
			input.close();

			// Runs only once the whole zip has been written and closed.
			unPackAndSaveAssets();

		} catch (Exception e) {
			// STATUS_FINISHED is still sent after this. DownloadReceiver uses its error flag to
			// tell that case apart from a success.
			Log.e("DD", "error", e);
			if (receiver != null)
				receiver.send(STATUS_ERROR, Bundle.EMPTY);
		}

		if (receiver != null)
			receiver.send(STATUS_FINISHED, Bundle.EMPTY);
	}

	private void unPackAndSaveAssets() throws ZipException, IOException {
		// The zip is read from the file the download just wrote.
		ZipFile zip = new ZipFile(getFileStreamPath(ZIP_FILE));
		Admin admin = EventConfigManager.getInstance(this).getEventConfig();
		if (admin != null) {
			List<Grid> gridList = admin.getConfiguration().getGrid();
			// Width and height come from the same dimension, so images are sampled toward a square
			// bound.
			int w = getResources().getDimensionPixelSize(R.dimen.v3_navigation_drawer_image_size);
			int h = getResources().getDimensionPixelSize(R.dimen.v3_navigation_drawer_image_size);
			for (Grid grid : gridList) {
				// Grid entries without an icon are skipped.
				if (grid.getIcon() != null) {
					String photoName = CloudConfigFileManager.getImageNameToLoad(this, ImageType.GRID, grid.getIcon());
					// getEntry returns null for a name missing from the zip, and getInputStream
					// then throws, which ends the unpacking with STATUS_ERROR.
					InputStream is = zip.getInputStream(zip.getEntry(photoName));
					Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFileWithSelectiveBackoff(is, w, h);
					// The app file gets the same density-specific name as the zip entry, which is
					// the name readImageFromAssetsZip later recomputes.
					writeBitmapToFile(photoName, bitmap);
					is.close();
				}
			}

			List<UpdateObjects> updateObjects = admin.getConfiguration().getUpdateObjects();
			for (UpdateObjects updateObject : updateObjects) {
				String photoName = CloudConfigFileManager.getImageNameToLoad(this, ImageType.UPDATE, updateObject.getIcon());
				InputStream is = zip.getInputStream(zip.getEntry(photoName));
				Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFileWithSelectiveBackoff(is, w, h);
				writeBitmapToFile(photoName, bitmap);
				is.close();
			}

		}
	}

	private void writeBitmapToFile(String photoName, Bitmap bitmap) throws IOException {
		OutputStream oS;
		oS = openFileOutput(photoName, MODE_PRIVATE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, oS);
		oS.close();
	}

	public static boolean saveConfigSettingsAndSetFlags(Admin admin, Context context) {
		createConfigPrefs(admin, context);
		setFlags(admin, context);
		// Always true. Failures surface as exceptions instead.
		return true;
	}

	public static void createConfigPrefs(Admin admin, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getCurrentConfigPrefFileName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		for (Settings setting : admin.getConfiguration().getSettings()) {
			// Names are lowercased with Locale.US, matching the lookup in getSetting. Two names
			// that differ only in case overwrite each other, and the later one wins.
			editor.putString(setting.getName().toLowerCase(Locale.US), setting.getValue());
		}

		// commit writes synchronously, so later getSetting calls see the new values.
		editor.commit();
	}

	public static void setFlags(Admin admin, Context context) {
		for (Grid gridItem : admin.getConfiguration().getGrid()) {
			// Only sets the flag to true; this loop never clears it.
			if (gridItem.getUrl().getAndroid().toLowerCase(Locale.US).contains("activityfeed")) {
				StateManager.setIsNewActivityFeed(context, true);
			}
		}
	}

	public static Admin getEventConfig(Context context) {
		return EventConfigManager.getInstance(context).getEventConfig();
	}

	public static String getSetting(Context context, CloudConfigSetting configSetting) {
		SharedPreferences pref = context.getSharedPreferences(getCurrentConfigPrefFileName(context), Context.MODE_PRIVATE);
		String key = configSetting.getConfigKey().toLowerCase(Locale.US);
		// A missing key yields "", never null.
		String toReturn = pref.getString(key, "");
		return toReturn;

	}

	public static String getSetting(Context context, CloudConfigSetting configSetting, String defaultValue) {
		String toReturn = getSetting(context, configSetting);
		// Both empty and whitespace-only values fall back to defaultValue.
		if (StringUtils.isBlank(toReturn)) {
			toReturn = defaultValue;
		}
		return toReturn;
	}

	public static boolean isSettingEnabled(Context context, CloudConfigSetting configSetting) {
		// A missing setting reads as "" and therefore gives false; "TRUE" gives true.
		return getSetting(context, configSetting).equalsIgnoreCase("true");
	}

	public static boolean isSettingEnabled(Context context, CloudConfigSetting configSetting, boolean defaultState) {
		String status = getSetting(context, configSetting);
		// Only a non-blank value decides; otherwise defaultState is returned.
		if (!StringUtils.isBlank(status)) {
			return status.equalsIgnoreCase("true");
		}
		return defaultState;
	}

	public static Bitmap readImageFromAssetsZip(String photoName, Context context, ImageType imgType) throws ZipException, IOException, NullPointerException {
		String imgToLoad = getImageNameToLoad(context, imgType, photoName);
		// Despite the zip in the method name, this reads the PNG that unPackAndSaveAssets already
		// wrote to app files, under the same density-mapped name.
		InputStream is = new FileInputStream(context.getFileStreamPath(imgToLoad));
		Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFileWithSelectiveBackoff(is);
		is.close();
		return bitmap;
	}

	private static String getImageNameToLoad(Context context, ImageType imgType, String photoName) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		switch (displayMetrics.densityDpi) {
		case 120:// LDPI
			if (!photoName.contains("."))
				photoName += ".png";
			break;
		case 160:// MDPI
			// At 160 dpi an ICON name is left as given; the other types get ".png".
			if (!photoName.contains(".") && !imgType.equals(ImageType.ICON))
				photoName += ".png";
			break;
		case 213:// TVDPI
		case 240:// HDPI
			if (!photoName.contains(".")) {
				if (imgType.equals(ImageType.GRID)) {
					photoName += ".png";
				} else if (imgType.equals(ImageType.UPDATE)) {
					photoName += "@40px.png";
				}
			}
			break;
		case 320:// XHDPI
		case 480:// XXHDPI
			if (!photoName.contains(".")) {
				if (imgType.equals(ImageType.GRID)) {
					photoName += "@2x.png";
				} else if (imgType.equals(ImageType.UPDATE)) {
					photoName += "@40px.png";
				}
			}
			break;
		// Any density not listed, such as 640, is treated like 320 and 480. An ICON name is left
		// unchanged here, just as at 213 to 480.
		default:
			if (!photoName.contains(".")) {
				if (imgType.equals(ImageType.GRID)) {
					photoName += "@2x.png";
				} else if (imgType.equals(ImageType.UPDATE)) {
					photoName += "@40px.png";
				}
			}
		}
		return photoName;
	}

	public static enum ImageType {
		GRID, UPDATE, ICON;
	}

}
