/*
 * Plays an intent's five remoteSources entries through the player activity. The three .mp4 entries
 * play in turn; the two other URLs are requested over HTTP, the first after the opening clip
 * completes and the second after the last clip ends. After the last clip the activity finishes and
 * clears videoWindowIsOpened, and only the middle clip gets a media controller. A local HttpServer
 * records which paths were hit, and the test fires the video view's completion listener itself to
 * move from one source to the next.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.renlavia.telroria.Support.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.telroria.android.R;

/** The player's walk through the portal's five sources; the test plays the engine's completions. */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaPlayerTest {

	/**
	 * Calls the listener kept in the view's completionListener field, as the engine would at the
	 * end of a clip.
	 */
	private static void complete(VideoView video) {
		MediaPlayer.OnCompletionListener listener = ReflectionHelpers.getField(video, "completionListener");
		listener.onCompletion(new MediaPlayer());
	}

	@Test
	public void playsCallsAndCloses() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port. The handler records each path and answers 200
		// with no body.
		HttpServer counter = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		counter.createContext("/", ex -> {
			calls.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		counter.start();
		String base = "http://localhost:" + counter.getAddress().getPort();
		try {
			TelroriaApp app = (TelroriaApp) RuntimeEnvironment.getApplication();
			// Set so the test can see the player clear it when it closes.
			app.videoWindowIsOpened = true;
			Intent intent = new Intent(app, NativeMediaPlayer.class).putExtra("remoteSources",
					new String[] { "http://v/intro.mp4", base + "/seen", "http://v/clip.mp4", "http://v/outro.mp4", base + "/done" });
			NativeMediaPlayer player = Robolectric.buildActivity(NativeMediaPlayer.class, intent).setup().get();
			VideoView video = player.findViewById(R.id.surface_view);
			assertEquals(Uri.parse("http://v/intro.mp4"), ReflectionHelpers.getField(video, "uri"));
			// The opening clip has no controller, and the loading layout is hidden once playback
			// is set up.
			assertNull(ReflectionHelpers.getField(video, "controller"));
			waitFor(() -> player.findViewById(R.id.relativeLayoutLoading).getVisibility() == View.GONE);

			complete(video);
			assertEquals(Uri.parse("http://v/clip.mp4"), ReflectionHelpers.getField(video, "uri"));
			assertNotNull(ReflectionHelpers.getField(video, "controller"));
			waitFor(() -> calls.contains("/seen"));

			complete(video);
			assertEquals(Uri.parse("http://v/outro.mp4"), ReflectionHelpers.getField(video, "uri"));
			assertNull(ReflectionHelpers.getField(video, "controller"));
			assertFalse(player.isFinishing());

			complete(video);
			waitFor(() -> calls.contains("/done"));
			assertTrue(player.isFinishing());
			assertFalse(app.videoWindowIsOpened);
			// Only the two non-video URLs were requested, each once.
			assertEquals(2, calls.size());
		} finally {
			// Stopped in finally with no delay, so a failed assertion does not leave the port
			// bound.
			counter.stop(0);
		}
	}
}
