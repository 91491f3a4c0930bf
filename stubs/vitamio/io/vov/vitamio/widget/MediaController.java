/*
 * Stand-in for the Vitamio player engine's MediaController, which no package registry serves:
 * an empty view with no playback controls.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {

	public MediaController(Context context) {
		super(context);
	}
}
