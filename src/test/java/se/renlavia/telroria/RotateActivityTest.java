/*
 * Checks the two ways RotateActivity finishes with RESULT_OK: a tap on its main layout, or the
 * display already being in landscape when the activity starts.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Surface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import se.telroria.android.R;

@RunWith(RobolectricTestRunner.class)
public class RotateActivityTest {

	@Test
	public void tapGivesOk() {
		RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class).setup().get();
		assertFalse(rotate.isFinishing());
		rotate.findViewById(R.id.layoutMain).performClick();
		assertTrue(rotate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
	}

	@Test
	public void landscapeGivesOk() {
		// The rotation is set before the activity is built, so it sees landscape from creation.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class).setup().get();
		// One second of main-looper time lets any delayed orientation check run before the finish
		// is asserted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(rotate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
	}
}
