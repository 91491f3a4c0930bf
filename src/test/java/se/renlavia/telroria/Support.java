/*
 * Static helpers shared by the tests. follow hands a link to the web view client and loaded reads
 * the last URL given to the web view, and together they stand in for the portal page. waitFor
 * bridges the app's background work by running the main looper until a condition holds, and signIn
 * builds on these three. The rest build fixtures: a file path under the test resources, a GPS
 * Location, a session set directly on the application, and a content provider whose rows are added
 * from the tests.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import se.renlavia.telroria.Utils.SessionObject;

import se.telroria.android.R;

/** Shared steps of the tests: waiting on the app's background work, and the portal page's part. */
final class Support {

	/**
	 * Each round drains the main looper first, so results posted from background threads are
	 * delivered before the condition is tested; it sleeps 20 ms between rounds and fails after
	 * about 30 seconds. An exception thrown by the condition ends the wait at once.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Hands a link to the web view's client, as the portal page does when it is followed. */
	static void follow(Activity activity, String url) {
		WebView web = activity.findViewById(R.id.webviewMain);
		// Calls the client directly, so nothing navigates and the client's return value is
		// ignored.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static String loaded(Activity activity) {
		// Reads the shadow's record of the last URL passed to the web view, which includes
		// javascript: URLs; it is null before any load.
		return shadowOf((WebView) activity.findViewById(R.id.webviewMain)).getLastLoadedUrl();
	}

	static void signIn(Activity portal, String user, String password) {
		// Returns for a refused sign-in as well, because the wait only needs the signedIn prefix
		// and not its true or false.
		follow(portal, "telroria://signin(" + user + "," + password + ")");
		waitFor(() -> loaded(portal).startsWith("javascript:signedIn"));
	}

	static String clip(String name) {
		// The path is resolved from the working directory, so these files are found only when the
		// tests run from the project root.
		return new File("src/test/resources/media/" + name).getAbsolutePath();
	}

	/** A GPS fix of the device. */
	static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	static void session(TelroriaApp app, String sessid) throws Exception {
		// Installs a session with uid 7 on the application without contacting any server.
		SessionObject session = new SessionObject();
		session.setSessionID(sessid);
		session.setSessionName("SESS5f3a9c");
		session.setUser(new JSONObject().put("uid", "7").put("name", "anna"));
		app.setSessionObject(session);
	}

	/** The device's media store: a content provider answering the _data and duration columns. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so rows added by one test stay for later tests in the same JVM; ids follow the
		 * current row count, so the first uri added ends in item/0.
		 */
		static final Map<String, String[]> rows = new HashMap<>();

		static Uri add(String path, long duration) {
			// Registers the provider under its authority on every call, before the uri is built.
			Robolectric.setupContentProvider(Media.class, "telroria.media");
			Uri uri = Uri.parse("content://telroria.media/item/" + rows.size());
			rows.put(uri.toString(), new String[] { path, "" + duration });
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers one row for any added uri, ignoring selection and order; a column named
			// _data gets the path, and every other column gets the duration as text.
			String[] row = rows.get(uri.toString());
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) values[i] = projection[i].equals("_data") ? row[0] : row[1];
			cursor.addRow(values);
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
