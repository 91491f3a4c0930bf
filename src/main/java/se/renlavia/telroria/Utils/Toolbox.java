package se.renlavia.telroria.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import se.renlavia.telroria.TelroriaApp;
import se.telroria.android.BuildConfig;

/**
 * Small helpers shared by the screens, the site client and the upload thread.
 */
public class Toolbox {

	// The longest side, in pixels, of a picture resized for upload.
	private static final int MAX_PICTURE_SIDE = 1024;

	public static void showDebugInfo(String tag, String message) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, "" + message);
		}
	}

	/**
	 * The text between the first start and the next end after it, or "" when either is missing.
	 */
	public static String getStringBetween(String text, String start, String end) {
		int from = text.indexOf(start);
		if (from < 0) return "";
		from += start.length();
		int to = text.indexOf(end, from);
		if (to < 0) return "";
		return text.substring(from, to);
	}

	/**
	 * EXIF rational degrees "d/1,m/1,s/1000" to decimal degrees.
	 */
	public static Float convertToDegree(String value) {
		String[] parts = value.split(",", 3);
		double degrees = rational(parts[0]);
		double minutes = rational(parts[1]);
		double seconds = rational(parts[2]);
		return (float) (degrees + minutes / 60.0 + seconds / 3600.0);
	}

	private static double rational(String value) {
		String[] parts = value.trim().split("/", 2);
		return Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
	}

	private static File picsFolder() {
		return new File(Environment.getExternalStorageDirectory() + TelroriaApp.getAppInstance().SD_PICS_PATH);
	}

	/**
	 * Writes a JPEG copy of the picture at the given quality, its longest side at most
	 * MAX_PICTURE_SIDE, into the temporary pictures folder, and returns its path.
	 */
	public static String resizePicture(String path, int quality) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) throw new Exception("cannot decode " + path);
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > MAX_PICTURE_SIDE) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_PICTURE_SIDE / longest, bitmap.getHeight() * MAX_PICTURE_SIDE / longest, true);
		}
		File folder = picsFolder();
		folder.mkdirs();
		String name = new File(path).getName().replaceAll("\\.[^.]*$", "");
		File out = new File(folder, "small_" + name + ".jpg");
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		} finally {
			fos.close();
		}
		return out.getAbsolutePath();
	}

	/**
	 * Empties the temporary pictures folder.
	 */
	public static void clearSDCache() {
		File[] files = picsFolder().listFiles();
		if (files == null) return;
		for (File f : files) {
			f.delete();
		}
	}
}
