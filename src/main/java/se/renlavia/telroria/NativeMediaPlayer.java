/*
 * Plays video through the Vitamio library, either a single stream link from the application object
 * or a fixed sequence from the "remoteSources" extra. In the remote case onCompletion steps
 * remoteVideoLevel through the array. Index 0 plays without controls, index 1 is requested over
 * HTTP, index 2 plays with controls, index 3 plays without them, index 4 is requested, and then
 * the activity closes. The array therefore needs at least five entries. A loading overlay stays
 * visible until the player is prepared or reports an error.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import se.telroria.android.R;

public class NativeMediaPlayer extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private VideoView mVideoView;
	private RelativeLayout layoutLoading;

	// let us define here if application server link will be served or not
	private String[] remoteSources;
	/**
	 * Index into remoteSources for the step in progress; it only increases.
	 */
	private int remoteVideoLevel = 0;
	private boolean loadLocal = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Everything below runs only when the Vitamio check passes. Otherwise mVideoView and
		// layoutLoading stay null.
		if (LibsChecker.checkVitamioLibs(this)) {

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.native_media_player);

			mVideoView = (VideoView) findViewById(R.id.surface_view);

			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				loadLocal = true;
			}

			if (extras != null) {
				remoteSources = extras.getStringArray("remoteSources");
			}

			// start at the first level
			remoteVideoLevel = 0;

			// A missing bundle and a missing array both fall back to local mode, which plays
			// currentStreamLink with a controller and closes after one completion.
			if (remoteSources == null || loadLocal) {
				loadLocal = true;
				TelroriaApp delegate = TelroriaApp.getAppInstance();
				mVideoView.setVideoURI(Uri.parse(delegate.currentStreamLink));
				mVideoView.setMediaController(new MediaController(this));
			} else {
				mVideoView.setVideoURI(Uri.parse(remoteSources[remoteVideoLevel]));
				mVideoView.setMediaController(null);
			}

			mVideoView.setOnErrorListener(this);
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.requestFocus();

			layoutLoading = (RelativeLayout) findViewById(R.id.relativeLayoutLoading);
			TextView txtViewLoading = (TextView) findViewById(R.id.textViewLoading);
			txtViewLoading.setText("Laddar ...");
			layoutLoading.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Guarded because mVideoView is still null when the library check failed.
		if (mVideoView != null)
			mVideoView.setVideoLayout(1, 0);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		layoutLoading.setVisibility(View.GONE);
		Log.e("video error", "error occured");
		// Returning false means the error is not reported as handled; this listener itself only
		// hides the overlay and logs.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		layoutLoading.setVisibility(View.GONE);
		Log.e("video ready", "onPrepared occured");
	}

	// if back button is pressed, we set videoWindowIsOpened to
	// false and jump back
	@Override
	public void onBackPressed() {
		layoutLoading.setVisibility(View.GONE);
		TelroriaApp delegate = (TelroriaApp) this.getApplication();
		// Clears the application's open-player flag before closing. onCompletion also uses this
		// method as its exit path.
		delegate.videoWindowIsOpened = false;
		finish();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// The if blocks below run in order within one call, so a step that advances the level
		// falls through into the next block. For example, finishing video 0 reaches level 1, sends
		// request 1, moves to 2 and starts video 2 in the same call.
		remoteVideoLevel++;
		// first video finished, level is incremented by 1
		if (remoteVideoLevel == 1) {

			// this is local, we escape here
			if (loadLocal) {
				// The listener is cleared first so no further completion can step the level again.
				mVideoView.setOnCompletionListener(null);
				onBackPressed();
			} else {
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.INVISIBLE);
				// we make the first server call
				HttpTask task1 = new HttpTask();
				task1.execute(remoteSources[remoteVideoLevel]);
				remoteVideoLevel++;
			}
		}

		// let us continue by loading the next source with a controller
		if (remoteVideoLevel == 2) {
			mVideoView.setVideoURI(Uri.parse(remoteSources[remoteVideoLevel]));
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.start();
		}

		// let us stop playback and load the next source
		if (remoteVideoLevel == 3) {
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.INVISIBLE);
			mVideoView.setVideoURI(Uri.parse(remoteSources[remoteVideoLevel]));
			mVideoView.setMediaController(null);
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.start();
		}
		// we make the second server call
		if (remoteVideoLevel == 4) {
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.INVISIBLE);
			HttpTask task2 = new HttpTask();
			task2.execute(remoteSources[remoteVideoLevel]);
			remoteVideoLevel++;
		}
		// this is to stop on complete loop to trigger once more
		if (remoteVideoLevel == 5) {
			mVideoView.setOnCompletionListener(null);
			onBackPressed();
		}
	}

	/**
	 * Sends a GET to one URL off the UI thread. The body is read line by line only to print it,
	 * and failures are printed and ignored, so playback never waits on or reacts to the result.
	 */
	public final class HttpTask extends AsyncTask<String, Boolean, String> {

		protected String doInBackground(String... params) {

			publishProgress(false);

			try {
				URL url = new URL(params[0]);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream in = con.getInputStream();

				// we read
				readStream(in);

				Log.e("nativeMediaPlayer", "url sent: " + params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		private void readStream(InputStream in) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(in));
				String line = "";
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		protected void onPostExecute(final String result) {
			publishProgress(false);
		}
	}
}
