package se.renlavia.telroria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import se.telroria.android.R;

/** Shared steps of the tests: waiting on the app's background work, and the portal page's part. */
final class Support {

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Hands a link to the web view's client, as the portal page does when it is followed. */
	static void follow(Activity activity, String url) {
		WebView web = activity.findViewById(R.id.webviewMain);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static String loaded(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webviewMain)).getLastLoadedUrl();
	}

	static void signIn(Activity portal, String user, String password) {
		follow(portal, "telroria://signin(" + user + "," + password + ")");
		waitFor(() -> loaded(portal).startsWith("javascript:signedIn"));
	}
}
