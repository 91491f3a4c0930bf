/*
 * Drives the app's upload flow under Robolectric and checks what reaches the site. Each test signs
 * in, fills the upload inputs that TelroriaApp holds for all activities (media type, file path,
 * duration, title, position, selected tags), confirms on the tags screen, waits for the
 * UploadMediaThread to leave status 1, and reads the node JSON the site wrote under
 * target/site/nodes. The tests treat status 2 as done and 3 as failed. Other cases cover a
 * picture's EXIF position, a node that cannot be built, the position kept across MainMenuView's
 * camera and library returns, and the uploads list retrying a failed upload.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.renlavia.telroria.Support.clip;
import static se.renlavia.telroria.Support.fix;
import static se.renlavia.telroria.Support.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.renlavia.telroria.Utils.SessionObject;
import se.renlavia.telroria.Utils.UploadMediaThread;
import se.telroria.android.R;

/** Uploading through the site stand-in, and the uploads list. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * Application object shared by every activity built in a test; the tests write upload inputs
	 * on it directly before building the screen that reads them.
	 */
	private TelroriaApp app;

	@Before
	public void signedIn() {
		// Must come before any activity is built, since the test media files are written to the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		app = (TelroriaApp) portal.getApplication();
		// This session gives the saved nodes their author, which is why the first test expects
		// author_uid 7.
		Support.signIn(portal, "anna", "fotboll1");
	}

	/**
	 * Random bytes seeded with 1 give the same content every run; only the length is compared
	 * later, and the duration is set by hand. The size in the name keeps the 800 KB and 500 KB
	 * files apart, for example match-819200.mp4.
	 */
	private File video(int bytes) throws Exception {
		byte[] data = new byte[bytes];
		new Random(1).nextBytes(data);
		File file = new File(Environment.getExternalStorageDirectory(), "match-" + bytes + ".mp4");
		Files.write(file.toPath(), data);
		return file;
	}

	private static void select(java.util.List<DrupalTaxonomyObject> tags, int tid) {
		// Leaves exactly the tag with this tid selected and clears the rest; a tid not in the list
		// leaves none selected.
		for (DrupalTaxonomyObject tag : tags) tag.setSelected(tag.getTagID() == tid);
	}

	/** The node the site stand-in saved for a finished upload, with the file it got. */
	private static JSONObject savedNode(UploadMediaThread upload) throws Exception {
		// The node id is the text after the last slash of the share link, for example
		// ".../node/5001" gives "5001".
		String nid = upload.linkToShare.substring(upload.linkToShare.lastIndexOf('/') + 1);
		// The path is relative to the working directory, so the site must write its nodes under
		// the same target/site folder.
		return new JSONObject(new String(Files.readAllBytes(new File("target/site/nodes/" + nid + ".json").toPath()), "UTF-8"));
	}

	private void signInAgain() throws Exception {
		// Logs in through the app's dc client and installs a new SessionObject from the answer, so
		// uploads started afterwards carry a session the site knows.
		JSONObject login = app.dc.login("anna", "fotboll1");
		SessionObject session = new SessionObject();
		session.setSessionName(login.getString("session_name"));
		session.setSessionID(login.getString("sessid"));
		session.setUser(login.getJSONObject("user"));
		app.setSessionObject(session);
	}

	@Test
	public void uploadSendsChunksAndSavesTheNode() throws Exception {
		File clip = video(800 * 1024);
		app.currentSelectedType = 1;
		app.currentMultimediaPath = clip.getPath();
		// In milliseconds: 75000 ms is 75 s, shown later as "1 m och 15 s".
		app.multimediaCurrentLength = 75000;
		app.currentMultimediaTitle = "Derby";
		app.currentMultimediaDescription = "Andra halvlek";
		app.currentMultimediaLatitude = 55.7;
		app.currentMultimediaLongitude = 13.19;
		// True makes the node take the latitude and longitude set just above instead of reading
		// them from the file.
		app.useCurrentGPSValues = true;
		select(app.sportsLevel1And2Tags, 11);
		select(app.citiesLevel3Tags, 112);
		select(app.eventsTags, 701);

		TagsMenuView tags = Robolectric.buildActivity(TagsMenuView.class).setup().get();
		tags.findViewById(R.id.btnUpload).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("UPPLADDNING", shadowOf(confirm).getTitle());
		// The positive button of the UPPLADDNING dialog is what starts the upload.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the activity start and the tags screen's finish
		// take effect before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		Intent menu = shadowOf(tags).getNextStartedActivity();
		assertEquals(MainMenuView.class.getName(), menu.getComponent().getClassName());
		assertTrue(tags.isFinishing());

		UploadMediaThread upload = app.uploadsInProgress.get(0);
		// The upload runs off the main thread; this waits until it has left status 1, then 2 means
		// the node was saved.
		waitFor(() -> upload.currentStatusOfUpload != 1);
		assertEquals(2, upload.currentStatusOfUpload);
		assertEquals("Längd: 1 m och 15 s", upload.movieDuration);
		JSONObject node = savedNode(upload);
		assertEquals("video", node.getString("type"));
		assertEquals("Derby", node.getString("title"));
		assertEquals("Andra halvlek", node.getString("body"));
		assertEquals("7", node.getString("author_uid"));
		assertEquals(clip.length(), new File(node.getString("stored_file")).length());
		assertTrue(upload.linkToShare.startsWith("http://www.media-upload.example/node/"));

		// the node: the first sport with its parent, the place with its ancestors, teams and position
		JSONArray taxonomy = node.getJSONArray("taxonomy");
		// Position 5 of the taxonomy array holds the chosen sport 11 with its parent 10; position
		// 10 holds place 112 with its ancestors 100 and 110.
		assertEquals("[\"11\",\"10\"]", taxonomy.getJSONArray(5).toString());
		assertEquals("[\"100\",\"110\",\"112\"]", taxonomy.getJSONArray(10).toString());
		assertEquals(419, node.getJSONArray("field_foreningskoppling").getJSONObject(1).getInt("nid"));
		assertEquals(2, node.getJSONArray("field_eventtaggar").length());
		assertTrue(!node.has("field_lagtaggar"));
		assertEquals("55.7", node.getJSONObject("location").getString("latitude"));

		MainMenuView main = Robolectric.buildActivity(MainMenuView.class, menu).setup().get();
		// Advances the main looper's clock by 2 s so the menu's delayed hand-over to the uploads
		// list can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(UploadsInProgressTableView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pictureUploadTakesItsPositionFromExif() throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "pic_big_1.jpg");
		Files.copy(new File(clip("picture.jpg")).toPath(), picture.toPath());
		ExifInterface exif = new ExifInterface(picture.getPath());
		// Writes 57.7 N, 11.97 E in EXIF form; with useCurrentGPSValues false the node's location
		// must come from these tags, checked within 1e-3.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, MainMenuView.degreeDecimal2ExifFormat(57.7));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, MainMenuView.degreeDecimal2ExifFormat(11.97));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		app.currentSelectedType = 2;
		app.currentMultimediaPath = picture.getPath();
		app.currentMultimediaTitle = "Publiken";
		app.useCurrentGPSValues = false;
		select(app.sportsLevel1And2Tags, 20);
		select(app.citiesLevel3Tags, 121);

		JSONObject node = uploadFromTheTagsScreen();
		assertEquals("bild", node.getString("type"));
		assertTrue(node.getJSONArray("field_bild").getJSONObject(0).getString("filename").endsWith(".jpg"));
		assertEquals(57.7, node.getJSONObject("location").getDouble("latitude"), 1e-3);
		assertEquals(11.97, node.getJSONObject("location").getDouble("longitude"), 1e-3);
		assertTrue(!node.has("field_foreningskoppling"));
		assertTrue(new File(node.getString("stored_file")).length() > 0);
	}

	@Test
	public void aNodeThatCannotBeBuiltStartsNoUpload() throws Exception {
		app.currentSelectedType = 1;
		app.currentMultimediaTitle = "Derby";
		// Without the user's name the node cannot be built, so the confirm must show the "Fel"
		// dialog, queue nothing, keep the title and leave the tags screen open.
		app.getSessionObject().getUser().remove("name");
		TagsMenuView tags = Robolectric.buildActivity(TagsMenuView.class).setup().get();
		tags.findViewById(R.id.btnUpload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Fel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(app.uploadsInProgress.isEmpty());
		assertEquals("Derby", app.currentMultimediaTitle);
		assertTrue(!tags.isFinishing());
	}

	/** The tags screen's upload, confirmed; the node the site saved once it is done. */
	private JSONObject uploadFromTheTagsScreen() throws Exception {
		TagsMenuView tags = Robolectric.buildActivity(TagsMenuView.class).setup().get();
		tags.findViewById(R.id.btnUpload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the last entry of uploadsInProgress, since a new upload is the one added last.
		UploadMediaThread upload = app.uploadsInProgress.get(app.uploadsInProgress.size() - 1);
		waitFor(() -> upload.currentStatusOfUpload != 1);
		assertEquals(2, upload.currentStatusOfUpload);
		return savedNode(upload);
	}

	/** The camera's or gallery's turn, in Android's order: the menu is paused and stopped, then restarted, handed the result and resumed. */
	private static void returnTo(ActivityController<MainMenuView> menu, Intent request, Intent result) {
		// The menu has to go through pause, stop and restart before receiveResult, as on a device,
		// or the result arrives in a state the activity never sees in real use.
		menu.pause().stop().restart();
		shadowOf(menu.get()).receiveResult(request, Activity.RESULT_OK, result);
		menu.resume();
	}

	@Test
	public void recordedVideosPositionReachesItsUploadAndALaterLibraryPick() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A GPS position is known before the menu is built, so recording can take it.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(57.7, 11.97));
		ActivityController<MainMenuView> menu = Robolectric.buildActivity(MainMenuView.class).setup();
		menu.get().findViewById(R.id.btnMovie).performClick();
		// The first activity the movie button starts is answered with an empty intent; the
		// activity started after that receives the clip's URI.
		returnTo(menu, shadowOf(menu.get()).getNextStartedActivity(), new Intent());
		returnTo(menu, shadowOf(menu.get()).getNextStartedActivity(), new Intent().setData(Support.Media.add(clip("long.mp4"), 12000)));
		// A returned clip makes the menu open MultimediaFinishedView.
		assertEquals(MultimediaFinishedView.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
		app.currentMultimediaTitle = "Hörna";
		select(app.sportsLevel1And2Tags, 12);
		select(app.citiesLevel3Tags, 121);
		JSONObject location = uploadFromTheTagsScreen().getJSONObject("location");
		assertEquals("57.7", location.getString("latitude"));
		assertEquals("11.97", location.getString("longitude"));

		// The GPS position now moves, but the later library pick must keep the earlier 57.7,
		// 11.97, not 59.33, 18.07.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(59.33, 18.07));
		menu.get().findViewById(R.id.btnLibrary).performClick();
		// The library button first asks through a dialog; the positive button goes on to the pick.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnTo(menu, shadowOf(menu.get()).getNextStartedActivity(), new Intent().setData(Support.Media.add(clip("long.mp4"), 12000)));
		assertTrue(app.useCurrentGPSValues);
		assertEquals(57.7, app.currentMultimediaLatitude, 1e-9);
		assertEquals(11.97, app.currentMultimediaLongitude, 1e-9);
	}

	private static String progress(UploadsInProgressTableView list, int row) {
		ListView rows = list.findViewById(R.id.lstItems);
		// A new row view is built from the adapter on each call, so the text reflects the upload's
		// current state.
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.txtProgressDone)).getText().toString();
	}

	@Test
	public void failedUploadIsTriedAgainOnATap() throws Exception {
		app.currentSelectedType = 1;
		app.currentMultimediaPath = video(500 * 1024).getPath();
		app.multimediaCurrentLength = 12000;
		app.currentMultimediaTitle = "Straffar";
		select(app.sportsLevel1And2Tags, 30);
		select(app.citiesLevel3Tags, 111);
		// The site forgets the app's session, so the upload started below is refused and ends in
		// status 3.
		app.dc.logout(); // the session ends at the site
		UploadMediaThread refused = new UploadMediaThread(new JSONObject().put("title", "Straffar"));
		// Added to the list before execute so the uploads list shows it as row 0.
		app.uploadsInProgress.add(refused);
		refused.execute();
		waitFor(() -> refused.currentStatusOfUpload != 1);
		assertEquals(3, refused.currentStatusOfUpload);

		UploadsInProgressTableView list = Robolectric.buildActivity(UploadsInProgressTableView.class).setup().get();
		ListView rows = list.findViewById(R.id.lstItems);
		assertEquals("Fel!", progress(list, 0));
		TextView info = rows.getAdapter().getView(0, null, rows).findViewById(R.id.txtInfo);
		// The info text ends with the duration: 12000 ms gives "Längd: 12 s".
		assertTrue(info.getText().toString().endsWith(". Längd: 12 s"));
		assertEquals("Straffar", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.txtItem)).getText().toString());

		// The retry needs a session the site knows again, or it would fail the same way.
		signInAgain();
		// Tapping a failed row puts a new UploadMediaThread in its place: the list still has one
		// entry, and it keeps the first attempt's mediaDateSaved.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		UploadMediaThread retry = app.uploadsInProgress.get(0);
		assertTrue(retry != refused);
		assertEquals(1, app.uploadsInProgress.size());
		// The row's progress text turns from "Fel!" to "Klar!" once the retry is done.
		waitFor(() -> progress(list, 0).equals("Klar!"));
		assertEquals("Straffar", savedNode(retry).getString("title"));
		assertEquals(refused.mediaDateSaved, retry.mediaDateSaved);
	}
}
