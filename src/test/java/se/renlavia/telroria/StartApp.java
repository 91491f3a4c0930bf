package se.renlavia.telroria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, as the README's start command does (not part of the test
 * run): the launcher activity comes up, then each link of -Dlinks (separated by spaces) is handed
 * to the web view's client, and what the app loads or starts is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		System.out.println("app: " + portal.getApplication().getClass().getName() + " started " + portal.getClass().getName());
		report(portal);
		String links = System.getProperty("links", "").trim();
		for (String link : links.isEmpty() ? new String[0] : links.split("\\s+")) {
			System.out.println("app: link " + link);
			String before = Support.loaded(portal);
			Support.follow(portal, link);
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end && before.equals(Support.loaded(portal))) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			report(portal);
		}
	}

	private void report(MainWebview portal) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("app: loaded " + Support.loaded(portal));
		Intent started;
		while ((started = shadowOf(portal).getNextStartedActivity()) != null) {
			System.out.println("app: started " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("app: dialog " + shadowOf(dialog).getTitle());
			dialog.dismiss();
		}
	}
}
