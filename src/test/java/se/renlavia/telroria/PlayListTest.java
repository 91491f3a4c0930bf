/*
 * Covers the playlist screen, which lists clips from the saved_array_playlist preference and edits
 * that same stored array. Each clip is a JSON object with path, userID, title, duration in ms and
 * date. The screen lists only entries whose userID matches the current user (7 after
 * Support.session, 0 with no session), removes that user's entries whose file is missing, and
 * leaves other users' entries in place. Edit mode shows delete buttons and lets a drag swap two
 * clips. Merging joins the user's clips into one file under Telroria/TempMovies and empties that
 * user's part of the list; the film-more and add buttons go through the main menu, which returns
 * here after capture.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.renlavia.telroria.Support.clip;
import static se.renlavia.telroria.Support.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.time.Duration;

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
import org.robolectric.util.ReflectionHelpers;

import se.telroria.android.R;

/** The playlist: listing, editing, dragging, capturing more and merging the signed-in user's clips. */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

	private TelroriaApp app;

	@Before
	public void signedIn() throws Exception {
		app = (TelroriaApp) RuntimeEnvironment.getApplication();
		Support.session(app, "s1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void store(Object[]... clips) throws Exception {
		JSONArray saved = new JSONArray();
		for (Object[] c : clips) {
			// c holds the path, the userID and the duration in ms. Every clip gets an empty title
			// and the same date string.
			saved.put(new JSONObject().put("path", c[0]).put("userID", c[1]).put("title", "").put("duration", c[2]).put("movieDate", "2026-12-16. Kl. 10:05."));
		}
		app.getSharedPreferences("saved_array_playlist", 0).edit().putString("array_json", saved.toString()).commit();
	}

	private JSONArray stored() throws Exception {
		// Reads the array back so tests can see what the screen wrote.
		return new JSONArray(app.getSharedPreferences("saved_array_playlist", 0).getString("array_json", ""));
	}

	private PlayListTableView playlist() {
		PlayListTableView playlist = Robolectric.buildActivity(PlayListTableView.class).setup().get();
		// Idling lets the rows be laid out before tests look them up.
		shadowOf(Looper.getMainLooper()).idle();
		return playlist;
	}

	private static View row(PlayListTableView playlist, int position) {
		ListView list = playlist.findViewById(R.id.lstItems);
		// getChildAt counts the rows on screen; these short, unscrolled lists make that equal to
		// the adapter position.
		return list.getChildAt(position);
	}

	@Test
	public void listsTheUsersClipsAndDropsMissingFiles() throws Exception {
		// Four entries are stored: user 7's long clip, user 8's clip, user 7's missing file and
		// user 7's short clip. Only two rows show.
		store(new Object[] { clip("long.mp4"), "7", 72000 }, new Object[] { clip("short.mp4"), "8", 3000 },
				new Object[] { "/gone/clip.mp4", "7", 5000 }, new Object[] { clip("short.mp4"), "7", 3000 });
		PlayListTableView playlist = playlist();
		assertEquals(2, ((ListView) playlist.findViewById(R.id.lstItems)).getAdapter().getCount());
		assertEquals("Film 1: ", ((TextView) row(playlist, 0).findViewById(R.id.txtItem)).getText().toString());
		// 72000 ms is 72 s, shown as 1 m och 12 s. The titles are empty, so each label is only
		// Film n: .
		assertEquals("2026-12-16. Kl. 10:05. Längd: 1 m och 12 s", ((TextView) row(playlist, 0).findViewById(R.id.txtInfo)).getText().toString());
		assertEquals("Film 2: ", ((TextView) row(playlist, 1).findViewById(R.id.txtItem)).getText().toString());
		// The missing file's entry was removed from storage, while user 8's entry stays.
		assertEquals(3, stored().length());
		assertFalse(stored().toString().contains("/gone/"));
		// Delete buttons are hidden outside edit mode, and two clips enable the merge button.
		assertEquals(View.INVISIBLE, row(playlist, 0).findViewById(R.id.btnDelete).getVisibility());
		assertTrue(playlist.findViewById(R.id.btnPaborja).isEnabled());
	}

	@Test
	public void withNoSessionTheClipsOfUserZeroAreListed() throws Exception {
		// With no session the owner is 0. One user-0 entry is listed, the missing one is removed,
		// and user 7's entry is neither listed nor removed.
		app.setSessionObject(null);
		store(new Object[] { clip("long.mp4"), "0", 12000 }, new Object[] { "/gone/clip.mp4", "0", 5000 }, new Object[] { clip("short.mp4"), "7", 3000 });
		assertEquals(1, ((ListView) playlist().findViewById(R.id.lstItems)).getAdapter().getCount());
		assertEquals(2, stored().length());
	}

	@Test
	public void editModeDeletesAClip() throws Exception {
		store(new Object[] { clip("long.mp4"), "7", 12000 }, new Object[] { clip("short.mp4"), "7", 3000 });
		PlayListTableView playlist = playlist();
		playlist.findViewById(R.id.btnEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View delete = row(playlist, 0).findViewById(R.id.btnDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deleting updates storage at once. One clip left disables merge, which needs two.
		delete.performClick();
		assertEquals(1, stored().length());
		assertEquals(clip("short.mp4"), stored().getJSONObject(0).getString("path"));
		assertFalse(playlist.findViewById(R.id.btnPaborja).isEnabled());
	}

	@Test
	public void viewPlaysTheLocalClip() throws Exception {
		store(new Object[] { clip("long.mp4"), "7", 12000 });
		PlayListTableView playlist = playlist();
		// The view button opens the player on the local path. A completion with a null player
		// still finishes it.
		row(playlist, 0).findViewById(R.id.btnView).performClick();
		Intent play = shadowOf(playlist).getNextStartedActivity();
		assertEquals(NativeMediaPlayer.class.getName(), play.getComponent().getClassName());
		NativeMediaPlayer player = Robolectric.buildActivity(NativeMediaPlayer.class, play).setup().get();
		VideoView video = player.findViewById(R.id.surface_view);
		assertEquals(Uri.parse(clip("long.mp4")), ReflectionHelpers.getField(video, "uri"));
		io.vov.vitamio.MediaPlayer.OnCompletionListener done = ReflectionHelpers.getField(video, "completionListener");
		done.onCompletion(null);
		assertTrue(player.isFinishing());
	}

	/**
	 * Sends down, move and up events at the row centres, then idles so work posted after the drop
	 * runs.
	 */
	private static void drag(PlayListTableView playlist, int from, int to) {
		ListView list = playlist.findViewById(R.id.lstItems);
		long now = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		View a = row(playlist, from), b = row(playlist, to);
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, (a.getTop() + a.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, x, (b.getTop() + b.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, x, (b.getTop() + b.getBottom()) / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragInEditModeSwapsTwoClipsOfTheUser() throws Exception {
		// another user's clip is stored first; it stays where it is
		store(new Object[] { clip("short.mp4"), "8", 3000 }, new Object[] { clip("long.mp4"), "7", 12000 }, new Object[] { clip("short.mp4"), "7", 3000 });
		PlayListTableView playlist = playlist();
		// Outside edit mode the drag changes nothing: stored index 1 is still the long clip.
		drag(playlist, 0, 1);
		assertEquals(clip("long.mp4"), stored().getJSONObject(1).getString("path"));
		playlist.findViewById(R.id.btnEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// In edit mode, rows 0 and 1 are user 7's clips at stored indexes 1 and 2, and the drag
		// swaps them. User 8's entry at index 0 stays, and row 0 now shows the 3 s clip.
		drag(playlist, 0, 1);
		assertEquals("8", stored().getJSONObject(0).getString("userID"));
		assertEquals(clip("short.mp4"), stored().getJSONObject(1).getString("path"));
		assertEquals(clip("long.mp4"), stored().getJSONObject(2).getString("path"));
		assertEquals("2026-12-16. Kl. 10:05. Längd: 3 s", ((TextView) row(playlist, 0).findViewById(R.id.txtInfo)).getText().toString());
	}

	@Test
	public void filmMoreCapturesAndReopensThePlaylist() throws Exception {
		store(new Object[] { clip("long.mp4"), "7", 12000 });
		PlayListTableView playlist = playlist();
		// Film more finishes the playlist and starts the main menu. Built from that intent, the
		// menu starts recording by itself after its delay, through the rotation screen, and after
		// capture reopens the playlist with the new clip appended.
		playlist.findViewById(R.id.btnFilmaMer).performClick();
		Intent again = shadowOf(playlist).getNextStartedActivity();
		assertTrue(playlist.isFinishing());
		MainMenuView menu = Robolectric.buildActivity(MainMenuView.class, again).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowActivity.IntentForResult rotate = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(RotateActivity.class.getName(), rotate.intent.getComponent().getClassName());
		shadowOf(menu).receiveResult(rotate.intent, Activity.RESULT_OK, new Intent());
		Intent camera = shadowOf(menu).getNextStartedActivity();
		shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Support.Media.add(clip("short.mp4"), 3000)));
		assertEquals(PlayListTableView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, app.getCurrentUserSavedPlaylist().size());
		assertEquals(clip("short.mp4"), app.getCurrentUserSavedPlaylist().get(1).moviePath);
	}

	@Test
	public void addFromLibraryPicksAVideo() throws Exception {
		PlayListTableView playlist = playlist();
		playlist.findViewById(R.id.btnLaggTill).performClick();
		MainMenuView menu = Robolectric.buildActivity(MainMenuView.class, shadowOf(playlist).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The add button makes the menu pick a video with request code 5 and sets
		// afterMediaTakenOpenPlaylist, so capture returns to the playlist.
		assertEquals(5, pick.requestCode);
		assertTrue(app.afterMediaTakenOpenPlaylist);
	}

	@Test
	public void mergeJoinsTheClipsAndOpensTags() throws Exception {
		store(new Object[] { clip("long.mp4"), "7", 12000 }, new Object[] { clip("short.mp4"), "8", 3000 }, new Object[] { clip("short.mp4"), "7", 3000 });
		PlayListTableView playlist = playlist();
		// The merge finishes off the main thread, so the test waits until the tags screen has been
		// started.
		playlist.findViewById(R.id.btnPaborja).performClick();
		waitFor(() -> shadowOf(playlist).peekNextStartedActivity() != null);
		assertEquals(TagsMenuView.class.getName(), shadowOf(playlist).getNextStartedActivity().getComponent().getClassName());
		File merged = new File(app.currentMultimediaPath);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Telroria/TempMovies"), merged.getParentFile());
		assertTrue(merged.getName().matches("output-merged-\\d+\\.mp4"));
		// The merged file is larger than the longer input. Its length, 15000 ms, is 12000 + 3000
		// from user 7's clips; user 8's 3000 is left out.
		assertTrue(merged.length() > new File(clip("long.mp4")).length());
		assertEquals(15000, app.multimediaCurrentLength, 0);
		assertEquals(1, app.currentSelectedType);
		// Merging empties the user's part of the stored playlist.
		assertEquals(0, app.getCurrentUserSavedPlaylist().size());
		assertEquals("8", stored().getJSONObject(0).getString("userID")); // another user's clip stays
	}

	@Test
	public void mergeOfOneClipIsRefused() throws Exception {
		store(new Object[] { clip("long.mp4"), "7", 12000 });
		PlayListTableView playlist = playlist();
		// One clip disables the button. performClick still calls the listener on a disabled view,
		// which shows the at-least-2 message.
		assertFalse(playlist.findViewById(R.id.btnPaborja).isEnabled());
		playlist.findViewById(R.id.btnPaborja).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("You need at least 2 media clips in order to merge them.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
