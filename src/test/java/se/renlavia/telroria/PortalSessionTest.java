package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.renlavia.telroria.Support.loaded;
import static se.renlavia.telroria.Support.signIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {

	@Test
	public void signInLoadsTheUsersTags() {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		TelroriaApp app = (TelroriaApp) portal.getApplication();
		signIn(portal, "anna", "fotboll1");
		assertEquals("javascript:signedIn(true)", loaded(portal));
		assertTrue(app.getSessionObject().getSessionID().length() > 0);
		assertEquals(2, app.citiesLevel1Tags.size());
		assertEquals("Malmö", app.citiesLevel3Tags.get(2).getTagName());
		assertEquals(6, app.sportsLevel1And2Tags.size());
		assertEquals("Malmö FF & \"Di blåe\"", app.favTeamsTags.get(0).getTagName());
		assertEquals(3, app.teamsTags.size());
		assertEquals(2, app.eventsTags.size());
	}

	@Test
	public void wrongPasswordSignsNobodyIn() {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		signIn(portal, "anna", "fel");
		assertEquals("javascript:signedIn(false)", loaded(portal));
		assertNull(((TelroriaApp) portal.getApplication()).getSessionObject());
	}
}
