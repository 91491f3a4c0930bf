/*
 * Drives the launcher web-view activity by handing custom-scheme and mailto links straight to its
 * web view client through Support.follow, then checks the app's response: the JavaScript URL it
 * loads, the intents it starts and the alerts it shows. Each test builds a fresh activity with
 * setup(), which takes it through create, start and resume. Location state is arranged on the
 * shadow LocationManager before that setup, so the activity meets it from its first moment.
 * Started intents are taken one at a time from the shadow's queue, so each check uses up the
 * intent it inspects.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.renlavia.telroria.Support.follow;
import static se.renlavia.telroria.Support.loaded;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.telroria.android.R;

/** The telroria:// and mailto: links of the portal page. */
@RunWith(RobolectricTestRunner.class)
public class PortalLinksTest {

	/**
	 * Each test starts from a new, resumed activity that has loaded its page and has followed no
	 * link yet.
	 */
	private MainWebview portal() {
		return Robolectric.buildActivity(MainWebview.class).setup().get();
	}

	/**
	 * Takes the next started intent, asserts it is a chooser and returns the intent wrapped inside
	 * it; an empty queue gives null here, and the call on it throws before any assertion runs.
	 */
	private Intent chosen(MainWebview portal) {
		Intent chooser = shadowOf(portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void doneLoadingFadesSplashAndSendsNoFixAsZero() {
		MainWebview portal = portal();
		follow(portal, "telroria://doneLoading");
		// With no last known location set, the page is given zero for both coordinates.
		assertEquals("javascript:setNativeLocation(0, 0)", loaded(portal));
		// Advances the main looper three seconds so the splash fade posted by doneLoading can
		// finish; checking at once could still see the image visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, portal.findViewById(R.id.imageSplash).getVisibility());
	}

	@Test
	public void doneLoadingSendsTheFix() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(57.7);
		fix.setLongitude(11.97);
		// The provider must be enabled and hold a last known location before the activity is built
		// below, since the activity reads it during setup.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ActivityController<MainWebview> controller = Robolectric.buildActivity(MainWebview.class).setup();
		follow(controller.get(), "telroria://doneLoading");
		// The page gets the coordinates exactly as set, latitude first, then longitude.
		assertEquals("javascript:setNativeLocation(57.7, 11.97)", loaded(controller.get()));
		// Destroying the activity must leave no location update listener registered with the
		// manager.
		controller.destroy();
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noLocationProviderShowsError() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network disabled, setup alone brings up the alert checked below; no
		// link is followed.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		portal();
		assertEquals("Det gick inte att lägesbestämma med GPS.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void shareLinkOpensShareChooser() {
		MainWebview portal = portal();
		follow(portal, "telroria://shareLink(http://www.videoportal.example/node/12)");
		Intent share = chosen(portal);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the subject, a dash and then the link; the subject alone goes in
		// EXTRA_SUBJECT.
		assertEquals("Kolla in det här klippet på Telroria - http://www.videoportal.example/node/12", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Kolla in det här klippet på Telroria", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void mailtoOpensEmailChooser() {
		MainWebview portal = portal();
		follow(portal, "mailto:anna@example.org?subject=Se%20klippet&body=Hej%0D%0Ah%C3%A4r");
		Intent mail = chosen(portal);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "anna@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Se klippet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The escaped CR LF pair in the body must arrive as a single newline, and the escaped
		// UTF-8 bytes as one character.
		assertEquals("Hej\nhär", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// A bare address with no query still gives a chooser holding just that address.
		follow(portal, "mailto:info@videoportal.example");
		assertArrayEquals(new String[] { "info@videoportal.example" }, chosen(portal).getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void toolbarBackLoadsItsUrlOnlyWhileShown() {
		ActivityController<MainWebview> controller = Robolectric.buildActivity(MainWebview.class).setup();
		MainWebview portal = controller.get();
		// The arguments are split on commas: whether to show the toolbar, its label, and the URL
		// that back loads.
		follow(portal, "telroria://showToolbar(true,Tillbaka,http://m.videoportal.example/list)");
		// While the toolbar is shown, back loads the toolbar's URL and does not finish the
		// activity.
		portal.onBackPressed();
		assertEquals("http://m.videoportal.example/list", loaded(portal));
		assertTrue(!portal.isFinishing());
		// Hiding the toolbar gives back its normal meaning, so the next back finishes the
		// activity.
		follow(portal, "telroria://showToolbar(false,x,y)");
		portal.onBackPressed();
		assertTrue(portal.isFinishing());
	}

	@Test
	public void playVideoOpensOnePlayer() {
		MainWebview portal = portal();
		// Five comma-separated sources; index 2 is checked below to show that their order is kept
		// in the extra.
		follow(portal, "telroria://playVideo(http://a/0.mp4,http://a/1,http://a/2.mp4,http://a/3.mp4,http://a/4)");
		Intent player = shadowOf(portal).getNextStartedActivity();
		assertEquals(NativeMediaPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://a/2.mp4", player.getStringArrayExtra("remoteSources")[2]);
		// A second playVideo on the same activity must start no further activity.
		follow(portal, "telroria://playVideo(http://b/0.mp4,http://b/1,http://b/2.mp4,http://b/3.mp4,http://b/4)");
		assertNull(shadowOf(portal).getNextStartedActivity());
	}

	@Test
	public void multimediaOpensMainMenu() {
		MainWebview portal = portal();
		follow(portal, "telroria://multimedia");
		// The multimedia link opens the main menu activity.
		assertEquals(MainMenuView.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
	}
}
