/*
 * Checks the launcher activity's state right after setup, then how it reacts when the web view
 * reports a failed page load.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.telroria.android.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLoadsThePortalBehindTheSplash() {
		MainWebview activity = Robolectric.buildActivity(MainWebview.class).setup().get();
		assertTrue(activity.getApplication() instanceof TelroriaApp);
		WebView web = activity.findViewById(R.id.webviewMain);
		// This URL is the last one loaded once setup returns, and the splash is still visible over
		// it.
		assertEquals("https://m.videoportal.example/?v=1.31&native=1", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageSplash).getVisibility());
	}

	@Test
	public void loadErrorShowsBlankPageAndDialog() {
		MainWebview activity = Robolectric.buildActivity(MainWebview.class).setup().get();
		WebView web = activity.findViewById(R.id.webviewMain);
		// -2 is WebViewClient's host-lookup error code, passed through the four-argument overload
		// of onReceivedError.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://m.videoportal.example/");
		// The failed page is replaced by a blank one, and an alert titled "Fel" is shown.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertEquals("Fel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
