/*
 * Covers signing in and out through the portal's custom links. Sign-in finishes in the background,
 * so Support.signIn follows the signin link and then polls until the page has been given the
 * outcome. After sign-in the application object holds the session and the user's tag lists, while
 * shared preferences named "taxonomy" keep tag selections between sessions. The sign-out test
 * first sets up a selected type, a pending upload, a stored picture and a live session id, then
 * checks that the first three are cleared and that the old id no longer works against the upload
 * service.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static se.renlavia.telroria.Support.follow;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.renlavia.telroria.Support.loaded;
import static se.renlavia.telroria.Support.signIn;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.renlavia.telroria.DrupalLibrary.DrupalConnect;
import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.renlavia.telroria.Utils.UploadMediaThread;

@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {

	@Test
	public void signInLoadsTheUsersTags() throws Exception {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		TelroriaApp app = (TelroriaApp) portal.getApplication();
		// the portal page escapes å, ä and ö in Latin-1
		signIn(portal, "bj%F6rn", "hockey2");
		// Success is reported to the page as signedIn(true); a failed attempt gives false instead.
		assertEquals("javascript:signedIn(true)", loaded(portal));
		assertTrue(app.getSessionObject().getSessionID().length() > 0);
		assertEquals("8", app.getSessionObject().getUser().getString("uid"));
		// The counts and names below follow the tags held for this test account, so a change to
		// that account's data changes these expectations.
		assertEquals(2, app.citiesLevel1Tags.size());
		assertEquals("Malmö", app.citiesLevel3Tags.get(2).getTagName());
		assertEquals(6, app.sportsLevel1And2Tags.size());
		assertEquals("Brynäs IF", app.favTeamsTags.get(0).getTagName());
		assertEquals("Örebro SK", app.teamsTags.get(0).getTagName());
		assertEquals(1, app.teamsTags.size());
		assertEquals(0, app.eventsTags.size());
	}

	@Test
	public void signInTakesUtf8EscapedNames() throws Exception {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		// The same user, with the name escaped as UTF-8, must reach the same uid as the Latin-1
		// form above.
		signIn(portal, "bj%C3%B6rn", "hockey2");
		assertEquals("javascript:signedIn(true)", loaded(portal));
		assertEquals("8", ((TelroriaApp) portal.getApplication()).getSessionObject().getUser().getString("uid"));
	}

	@Test
	public void wrongPasswordSignsNobodyIn() {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		signIn(portal, "anna", "fel");
		assertEquals("javascript:signedIn(false)", loaded(portal));
		// A refused sign-in must leave no session object at all.
		assertNull(((TelroriaApp) portal.getApplication()).getSessionObject());
	}

	@Test
	public void signInReappliesKeptSelections() {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		TelroriaApp app = (TelroriaApp) portal.getApplication();
		// Selections are stored before sign-in, and the team name holds an ampersand and quotes,
		// so the test shows that stored values come back into the fresh tag lists.
		portal.getSharedPreferences("taxonomy", 0).edit().putString("stored_sport_name", "Fotboll").putInt("stored_sport_tid", 12)
				.putString("stored_location_name", "Lund").putInt("stored_location_tid", 112)
				.putString("stored_team_name", "Malmö FF & \"Di blåe\"").putInt("stored_team_tid", 501).commit();
		signIn(portal, "anna", "fotboll1");
		// Each stored id or name marks one tag in its list; the teams list has nothing stored, so
		// none of its tags is selected.
		assertEquals(12, selected(app.sportsLevel1And2Tags).getTagID());
		assertEquals("Lund", selected(app.citiesLevel3Tags).getTagName());
		assertEquals(501, selected(app.favTeamsTags).getTagID());
		assertNull(selected(app.teamsTags));
	}

	/**
	 * Returns the one selected tag of a list, or null when none is; a second selected tag fails
	 * the test.
	 */
	private static DrupalTaxonomyObject selected(java.util.List<DrupalTaxonomyObject> tags) {
		DrupalTaxonomyObject found = null;
		for (DrupalTaxonomyObject tag : tags) {
			if (tag.isSelected()) {
				assertNull("one selection a list", found);
				found = tag;
			}
		}
		return found;
	}

	@Test
	public void signOutEndsTheSessionAndResetsTheApp() throws Exception {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		TelroriaApp app = (TelroriaApp) portal.getApplication();
		signIn(portal, "anna", "fotboll1");
		String sessid = app.getSessionObject().getSessionID();
		// A selected type, a pending upload and a picture file give sign-out some state to reset.
		app.currentSelectedType = 1;
		UploadMediaThread pending = new UploadMediaThread(new JSONObject());
		app.uploadsInProgress.add(pending);
		// SD_PICS_PATH is joined to the storage root by plain string concatenation, so the path
		// only lands inside that directory if it begins with a separator.
		File pics = new File(Environment.getExternalStorageDirectory() + app.SD_PICS_PATH);
		pics.mkdirs();
		File picture = new File(pics, "pic_big_1.jpg");
		picture.createNewFile();

		follow(portal, "telroria://signout");
		// After sign-out the session is gone, the pending upload is cancelled and dropped, and the
		// stored picture is deleted.
		assertNull(app.getSessionObject());
		assertTrue(app.uploadsInProgress.isEmpty());
		assertTrue(pending.isCancelled());
		assertFalse(picture.exists());

		// A one-chunk upload carrying the old session id; posting it must throw IOException, which
		// the test reads as the site rejecting the session, and a successful post fails the test.
		MultipartEntity chunk = new MultipartEntity();
		chunk.addPart("session_id", new StringBody(sessid));
		chunk.addPart("chunks", new StringBody("1"));
		chunk.addPart("chunk", new StringBody("1"));
		chunk.addPart("name", new StringBody("x.mp4"));
		chunk.addPart("file", new ByteArrayBody(new byte[10], "video/mp4", "x.mp4"));
		HttpPost post = new HttpPost("https://www.media-upload.example/largeupload/upload.ul");
		post.setEntity(chunk);
		try {
			new DrupalConnect().postWithCookies(post);
			fail("the site still knows the session");
		} catch (IOException expected) {
		}
	}
}
