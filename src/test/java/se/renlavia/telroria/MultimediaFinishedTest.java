/*
 * Checks the screen shown after capture. It covers when the trim button appears, which lengths its
 * dialog offers, the trimmed output file, and the add-to-playlist flow that explains itself once
 * and then saves. The before-method puts a 12000 ms mp4 video on the application object, the way
 * the main menu would. Each screen built by screen() reads those fields when it is created, so
 * tests change them first. A finished trim writes a new file under Telroria/TempMovies and
 * replaces the app's path and length with it.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.renlavia.telroria.Support.clip;
import static se.renlavia.telroria.Support.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.telroria.android.R;

/** The finished screen: trimming a clip and adding it to the playlist. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaFinishedTest {

	private TelroriaApp app;

	@Before
	public void capturedVideo() throws Exception {
		app = (TelroriaApp) RuntimeEnvironment.getApplication();
		Support.session(app, "s1");
		// Type 1 is video. At 12000 ms the trim button shows, while 9000 ms hides it.
		app.currentSelectedType = 1;
		app.currentMultimediaPath = clip("long.mp4");
		app.multimediaCurrentLength = 12000;
	}

	private MultimediaFinishedView screen() {
		return Robolectric.buildActivity(MultimediaFinishedView.class).setup().get();
	}

	/**
	 * Presses a button of the newest alert, then runs the main looper so work posted by the click
	 * finishes before the next assertion.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trimKeepsTheLastSeconds() {
		MultimediaFinishedView screen = screen();
		View trim = screen.findViewById(R.id.btnKlippFilmen);
		assertEquals(View.VISIBLE, trim.getVisibility());
		trim.performClick();
		// For a 12 s clip the positive button offers 10 sek. The trim runs in the background, so
		// the test waits for the Färdigt! title.
		assertEquals("10 sek", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Färdigt!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The path now names the trimmed file. Its length is at most the 10000 ms kept, and the
		// trim button is gone afterwards.
		File out = new File(app.currentMultimediaPath);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Telroria/TempMovies"), out.getParentFile());
		assertTrue(out.getName().matches("output-trimmed-\\d+\\.mp4"));
		assertTrue(out.length() > 0);
		assertTrue(app.multimediaCurrentLength > 0 && app.multimediaCurrentLength <= 10000);
		assertEquals(View.GONE, trim.getVisibility());
	}

	@Test
	public void trimDialogButtonsFollowTheLength() {
		screen().findViewById(R.id.btnKlippFilmen).performClick();
		// Cancelling starts no progress dialog and leaves the path unchanged.
		click(AlertDialog.BUTTON_NEGATIVE); // "Avbryt" under 20 s
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(clip("long.mp4"), app.currentMultimediaPath);

		// At 35000 ms the dialog gains a choice: negative becomes 30 sek and neutral 20 sek. The
		// .mov path is then refused with the format message below.
		app.multimediaCurrentLength = 35000;
		app.currentMultimediaPath = "/sdcard/clip.mov";
		screen().findViewById(R.id.btnKlippFilmen).performClick();
		assertEquals("30 sek", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(AlertDialog.BUTTON_NEUTRAL); // "20 sek"
		assertEquals("Invalid format for trim. Trim is supported only for mp4 and 3gp formats.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void shortOrTrimmedVideosAndPicturesOfferNoTrim() {
		// 9000 ms hides the trim button. A picture (type 2) hides both the trim and the playlist
		// buttons even at 12000 ms.
		app.multimediaCurrentLength = 9000;
		assertEquals(View.GONE, screen().findViewById(R.id.btnKlippFilmen).getVisibility());
		app.multimediaCurrentLength = 12000;
		app.currentSelectedType = 2;
		MultimediaFinishedView picture = screen();
		assertEquals(View.GONE, picture.findViewById(R.id.btnKlippFilmen).getVisibility());
		assertEquals(View.GONE, picture.findViewById(R.id.btnLaggFilmilista).getVisibility());
	}

	@Test
	public void addToPlaylistExplainsOnceThenSavesOnceAndReopensPlaylist() throws Exception {
		MultimediaFinishedView screen = screen();
		// The first press shows the explanation. Confirming it restarts the main menu with
		// CLEAR_TOP and finishes this screen.
		screen.findViewById(R.id.btnLaggFilmilista).performClick();
		assertEquals("Samla ihop filmklipp", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent menu = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainMenuView.class.getName(), menu.getComponent().getClassName());
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());

		// Clearing the dialogs lets the null check prove that the second screen saves without
		// asking again.
		ShadowAlertDialog.reset();
		screen().findViewById(R.id.btnLaggFilmilista).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The stored playlist then holds exactly one entry, for user 7 with the 12000 ms duration.
		JSONArray saved = new JSONArray(app.getSharedPreferences("saved_array_playlist", 0).getString("array_json", ""));
		assertEquals(1, saved.length());
		assertEquals("7", saved.getJSONObject(0).getString("userID"));
		assertEquals(12000, saved.getJSONObject(0).getDouble("duration"), 0);

		// A menu built from the intent the screen started opens the playlist after about two
		// seconds of looper time, and forceRetakeVideo stays false.
		MainMenuView main = Robolectric.buildActivity(MainMenuView.class, menu).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(PlayListTableView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.forceRetakeVideo);
	}
}
