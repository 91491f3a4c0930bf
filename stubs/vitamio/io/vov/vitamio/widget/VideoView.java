/*
 * Stand-in for the Vitamio player engine's VideoView, which no package registry serves. It keeps
 * the clip's URI, its controller and its listeners, and tells the prepared listener once a clip is
 * set and the listener is in place. It decodes nothing, so it never completes by itself: whoever
 * plays the engine's part calls the completion listener it holds.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View {

	private Uri uri;
	private MediaController controller;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoURI(Uri uri) {
		this.uri = uri;
		prepare();
	}

	public void setMediaController(MediaController controller) {
		this.controller = controller;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
		prepare();
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	public void setVideoLayout(int layout, float aspectRatio) {
	}

	public void start() {
	}

	public void stopPlayback() {
	}

	private void prepare() {
		if (uri == null || preparedListener == null) return;
		final MediaPlayer.OnPreparedListener listener = preparedListener;
		post(new Runnable() {
			public void run() {
				listener.onPrepared(new MediaPlayer());
			}
		});
	}
}
