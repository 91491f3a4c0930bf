/*
 * Walks the main menu's capture paths: recording a video, taking a picture, picking from the
 * gallery, and the error shown when storage is missing. Robolectric shadows play the camera,
 * gallery, media store and GPS. A successful path starts the finished screen and leaves the
 * media's type, path, length and position on the application object for that screen to read; type
 * 1 is video and 2 is picture. Recorded videos and camera pictures also append their path and
 * coordinates to the saved_array_gps_locations preference, and a later gallery pick looks that
 * list up by path to reuse a position.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.renlavia.telroria.Support.clip;
import static se.renlavia.telroria.Support.fix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import se.renlavia.telroria.Utils.Toolbox;
import se.renlavia.telroria.Utils.UploadMediaThread;
import se.telroria.android.R;

/** The main menu's capture jobs; the camera, gallery and media store are played by the test. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The running application; its fields carry the chosen media from the menu to the next screen.
	 */
	private TelroriaApp app;
	/**
	 * Its shadow controls the GPS provider state and the fixes each test sees.
	 */
	private LocationManager locations;

	@Before
	public void device() throws Exception {
		app = (TelroriaApp) RuntimeEnvironment.getApplication();
		// Every test starts signed in with session s1 and with mounted external storage;
		// captureWithoutStorageShowsError overrides the storage state.
		Support.session(app, "s1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and given a last known fix, so a capture has a position before any live
		// update arrives. The picture test expects exactly these coordinates in the EXIF tags.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(59.3293, 18.0686));
	}

	private MainMenuView menu() {
		// Runs the activity's whole start-up with setup, so a menu reflects the application state
		// at the moment it is built.
		return Robolectric.buildActivity(MainMenuView.class).setup().get();
	}

	private static String next(Activity activity) {
		// Removes the next launch from the shadow's queue, so two calls read two different
		// launches.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void uploadsButtonShowsOnlyWithUploadsAndCountsThoseRunning() {
		// With no uploads the button is invisible rather than gone.
		Button uploads = menu().findViewById(R.id.btnUploads);
		assertEquals(View.INVISIBLE, uploads.getVisibility());
		// Two uploads are listed: one with the default status and one with status 2. The label
		// counts only one of them, so the status-2 thread is left out of the count while still
		// making the button visible.
		app.uploadsInProgress.add(new UploadMediaThread(new JSONObject()));
		UploadMediaThread done = new UploadMediaThread(new JSONObject());
		done.currentStatusOfUpload = 2;
		app.uploadsInProgress.add(done);
		// A second menu is built because the first one read the list while it was still empty.
		MainMenuView menu = menu();
		uploads = menu.findViewById(R.id.btnUploads);
		assertEquals(View.VISIBLE, uploads.getVisibility());
		assertEquals("Uppladdningslista (1)", uploads.getText().toString());
		uploads.performClick();
		assertEquals(UploadsInProgressTableView.class.getName(), next(menu));
	}

	@Test
	public void recordVideoKeepsPathDurationAndPosition() throws Exception {
		MainMenuView menu = menu();
		shadowOf(locations).simulateLocation(fix(57.7, 11.97));
		// Idling the main looper delivers the simulated fix, so the video gets 57.7, 11.97 instead
		// of the last known fix from the setup.
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.btnMovie).performClick();
		// Recording first opens the rotation screen for a result. Only after it returns OK does
		// the video capture intent start.
		ShadowActivity.IntentForResult rotate = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(RotateActivity.class.getName(), rotate.intent.getComponent().getClassName());
		shadowOf(menu).receiveResult(rotate.intent, Activity.RESULT_OK, new Intent());
		Intent camera = shadowOf(menu).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());

		// The media store row gives 12000 ms, which reaches multimediaCurrentLength unchanged.
		shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Support.Media.add(clip("long.mp4"), 12000)));
		assertEquals(MultimediaFinishedView.class.getName(), next(menu));
		assertEquals(1, app.currentSelectedType);
		assertEquals(clip("long.mp4"), app.currentMultimediaPath);
		assertEquals(12000.0, app.multimediaCurrentLength, 0);
		assertEquals(57.7, app.currentMultimediaLatitude, 1e-9);
		// This flag ends true when a position was found for the media and false when none was, as
		// libraryPictureWithoutKeptPosition shows.
		assertTrue(app.useCurrentGPSValues);
		// The kept positions are one JSON array stored as a single string. Entry 0 is this clip
		// with the fix current at recording.
		JSONObject kept = new JSONArray(app.getSharedPreferences("saved_array_gps_locations", 0).getString("array_json", "")).getJSONObject(0);
		assertEquals(clip("long.mp4"), kept.getString("path"));
		assertEquals(11.97, kept.getDouble("lng"), 1e-9);
	}

	@Test
	public void takePictureGeotagsIt() throws Exception {
		MainMenuView menu = menu();
		menu.findViewById(R.id.btnPicture).performClick();
		Intent camera = shadowOf(menu).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write into Telroria/TempPics on external storage. The test copies
		// a JPEG there to act as the shot.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Telroria/TempPics"), shot.getParentFile());
		Files.copy(new File(clip("picture.jpg")).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The camera result carries no intent, so the menu has to use the output path it chose
		// itself.
		shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(MultimediaFinishedView.class.getName(), next(menu));
		assertEquals(2, app.currentSelectedType);
		assertEquals(shot.getPath(), app.currentMultimediaPath);
		// The menu writes the fix into the file's EXIF GPS tags. Toolbox.convertToDegree turns
		// them back into the last known 59.3293 and 18.0686, within 1e-4.
		ExifInterface exif = new ExifInterface(shot.getPath());
		assertEquals(59.3293, Toolbox.convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)), 1e-4);
		assertEquals(18.0686, Toolbox.convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)), 1e-4);
		// The hemisphere is carried by the reference tag; a northern latitude gives N.
		assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertTrue(app.getSharedPreferences("saved_array_gps_locations", 0).getString("array_json", "").contains(shot.getName()));
	}

	@Test
	public void captureWithoutStorageShowsError() {
		// Set before the menu is built. The press then starts no activity and shows an alert with
		// the message below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainMenuView menu = menu();
		menu.findViewById(R.id.btnPicture).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals("No valid mounted SD cards found on your phone. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void libraryVideoKeepsThePositionOfItsPath() throws Exception {
		// A kept position of 55.6, 13.0 for short.mp4 is stored before the menu starts, so the
		// gallery pick can find it by path.
		app.getSharedPreferences("saved_array_gps_locations", 0).edit().putString("array_json",
				new JSONArray().put(new JSONObject().put("path", clip("short.mp4")).put("lat", 55.6).put("lng", 13.0)).toString()).commit();
		MainMenuView menu = menu();
		menu.findViewById(R.id.btnLibrary).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("BIBLIOTEK", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("video/*", pick.intent.getType());

		shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Support.Media.add(clip("short.mp4"), 3000)));
		assertEquals(MultimediaFinishedView.class.getName(), next(menu));
		assertEquals(1, app.currentSelectedType);
		// The length comes from the media store row (3000) and the latitude from the kept entry,
		// not from the GPS fix.
		assertEquals(3000.0, app.multimediaCurrentLength, 0);
		assertEquals(55.6, app.currentMultimediaLatitude, 1e-9);
		assertTrue(app.useCurrentGPSValues);
	}

	@Test
	public void libraryPictureWithoutKeptPosition() throws Exception {
		MainMenuView menu = menu();
		menu.findViewById(R.id.btnLibrary).performClick();
		// The negative button asks for a picture, through GET_CONTENT with request code 10 instead
		// of the video pick.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(10, pick.requestCode);

		// No kept entry names picture.jpg, so useCurrentGPSValues ends false even though GPS has a
		// fix.
		shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Support.Media.add(clip("picture.jpg"), 0)));
		assertEquals(2, app.currentSelectedType);
		assertEquals(clip("picture.jpg"), app.currentMultimediaPath);
		assertFalse(app.useCurrentGPSValues);
	}
}
