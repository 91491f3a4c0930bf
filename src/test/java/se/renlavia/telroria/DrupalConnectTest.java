/*
 * Drives the site client's login, logout, taxonomy, node saving, URL fetching and team and event
 * lookups, checking both the parsed answers and what each call gives back when the site refuses or
 * has nothing. JUnit makes a new test object for each test method, so the shared client starts
 * every test with no session, and it has one only after that test logs in on the same object. A
 * wrong password or unknown user comes back as null. Unknown ids come back as null, an empty array
 * or a one-entry list, with no exception; only node saving is expected to throw.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.renlavia.telroria.DrupalLibrary.DrupalConnect;

/** The site client's public calls against the site stand-in, with their failure paths. */
@RunWith(RobolectricTestRunner.class)
public class DrupalConnectTest {

	/**
	 * Fresh in each test method. Logging in on this object changes how its later calls in the same
	 * test behave, which the saveNode test relies on.
	 */
	private final DrupalConnect dc = new DrupalConnect();

	@Test
	public void loginAnswersSessionOrNull() throws Exception {
		// A valid pair yields the session object holding the user's uid and a nonempty session id.
		// The failing attempts use new clients so they cannot touch the session held by dc.
		JSONObject session = dc.login("anna", "fotboll1");
		assertEquals("7", session.getJSONObject("user").getString("uid"));
		assertTrue(session.getString("sessid").length() > 0);
		assertNull(new DrupalConnect().login("anna", "fel"));
		assertNull(new DrupalConnect().login("nobody", "fotboll1"));
		dc.logout();
		new DrupalConnect().logout(); // no session: only printed
	}

	@Test
	public void taxonomyTreeOrNull() throws Exception {
		// Vocabulary 5 comes back as a flat array of six terms. Nesting is carried by each term's
		// depth and parents list: the second term is term 11, at depth 1 under term 10.
		JSONArray sports = dc.getTaxonomyTree("5");
		assertEquals(6, sports.length());
		JSONObject dam = sports.getJSONObject(1);
		assertEquals("11", dam.getString("tid"));
		assertEquals(1, dam.getInt("depth"));
		assertEquals("10", dam.getJSONArray("parents").getString(0));
		assertEquals(10, dc.getTaxonomyTree("10").length());
		// An unknown vocabulary gives null rather than an empty array, so callers must check for
		// null.
		assertNull(dc.getTaxonomyTree("99"));
	}

	@Test
	public void saveNodeNeedsSessionAndUploadedFile() throws Exception {
		// The video field points at file id 1, which this test never uploads.
		JSONObject node = new JSONObject().put("title", "t").put("field_video_hw", new JSONArray().put(new JSONObject().put("fid", "1")));
		try {
			dc.saveNode(node);
			fail("saved without a session");
		} catch (Exception expected) {
		}
		// After login the same save still throws. Since the session is now present, this second
		// failure comes from the file that was never uploaded, not from the session.
		dc.login("anna", "fotboll1");
		try {
			dc.saveNode(node);
			fail("saved without an uploaded file");
		} catch (Exception expected) {
		}
	}

	@Test
	public void stringFromUrlOrEmpty() {
		// With true the fetched text is expected to end in a newline. With false, an unreachable
		// host gives an empty string instead of an exception.
		String navigation = dc.getStringFromUrl("http://www.teamfeed.example/sites/all/modules/teamfeed/teamfeed_navigation/json/navigation.json", true);
		assertTrue(navigation.contains("Skåne län"));
		assertTrue(navigation.endsWith("\n"));
		assertEquals("", dc.getStringFromUrl("http://unknown-host.example/", false));
	}

	@Test
	public void citiesAndSportsTags() {
		// The call returns nothing. It fills the application's tag lists in place, so the
		// assertions read them back from the app.
		TelroriaApp app = (TelroriaApp) RuntimeEnvironment.getApplication();
		dc.getCitiesAndSportsTags(app);
		assertEquals(2, app.citiesLevel1Tags.size());
		assertEquals(3, app.citiesLevel2Tags.size());
		assertEquals(5, app.citiesLevel3Tags.size());
		// Third-level city tags keep their parent's id, 110 for the first. The sports entry pairs
		// the name Fotboll with the suffix dam and keeps parent 10 and vocabulary 5.
		assertEquals(110, app.citiesLevel3Tags.get(0).getParentID());
		assertEquals("Fotboll", app.sportsLevel1And2Tags.get(1).getTagName());
		assertEquals("dam", app.sportsLevel1And2Tags.get(1).getSuffix());
		assertEquals(10, app.sportsLevel1And2Tags.get(1).getParentID());
		assertEquals(5, app.sportsLevel1And2Tags.get(1).getVid());
	}

	@Test
	public void favouriteTeamsAlwaysHoldTheDefaultTeam() throws Exception {
		// User 7 has two favourites. The second name holds an ampersand and double quotes, which
		// must survive parsing intact, and its visible flag is the string "0".
		JSONArray favs = dc.getFavoriteTeams("7");
		assertEquals(2, favs.length());
		assertEquals("1", favs.getJSONObject(0).getString("visible"));
		assertEquals("Malmö FF & \"Di blåe\"", favs.getJSONObject(1).getString("name"));
		assertEquals("0", favs.getJSONObject(1).getString("visible"));
		// User 8's list also ends with the default team's nid. User 999 still gets one entry, so
		// the list never comes back empty.
		JSONArray other = dc.getFavoriteTeams("8");
		assertEquals(2, other.length());
		assertEquals(DrupalConnect.defaultFavoriteTeamNID, other.getJSONObject(1).getString("nid"));
		assertEquals(1, dc.getFavoriteTeams("999").length());
	}

	@Test
	public void teamsAndEvents() throws Exception {
		// User 7's team choices are three entries, each with a visible flag. An unknown user gets
		// an empty array here, unlike the favourites above.
		JSONArray teams = dc.getValjLag("7");
		assertEquals(3, teams.length());
		assertEquals("Örebro SK", teams.getJSONObject(2).getString("name"));
		assertEquals("0", teams.getJSONObject(2).getString("visible"));
		assertEquals(0, dc.getValjLag("999").length());
		// Event node ids are strings. User 8 has no events and gets an empty array, not null.
		JSONArray events = dc.getEvents("7");
		assertEquals("702", events.getJSONObject(1).getString("nid"));
		assertEquals(0, dc.getEvents("8").length());
	}
}
