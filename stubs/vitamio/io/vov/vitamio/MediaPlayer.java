/*
 * Stand-in for the Vitamio player engine's MediaPlayer, which no package registry serves: only
 * the listener interfaces that the app implements. It plays nothing.
 */
package io.vov.vitamio;

public class MediaPlayer {

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}
}
