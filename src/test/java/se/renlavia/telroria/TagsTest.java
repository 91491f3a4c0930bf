/*
 * Works the tag screens after a real sign-in in @Before. Rows 0 and 1 of TagsMenuView open
 * TagsTitleView for the title and description, and later rows open the searchable TagsTableView.
 * The started editor is not run for the test, so the helpers build it from the captured intent and
 * then call the menu's onActivityResult themselves. Editors and menu share their state through the
 * application: the selected flags on its tag lists and its title and description fields. Type 1
 * gives seven rows and needs a favourite team to enable upload; type 2 gives six rows and does
 * not.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.telroria.android.R;

/** The tags screen, its text editor and its tag lists, on the signed-in user's tags. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

	private TelroriaApp app;

	@Before
	public void signedIn() {
		MainWebview portal = Robolectric.buildActivity(MainWebview.class).setup().get();
		app = (TelroriaApp) portal.getApplication();
		Support.signIn(portal, "anna", "fotboll1");
		// Type 1 is the video case, with seven rows.
		app.currentSelectedType = 1;
	}

	private TagsMenuView tags() {
		TagsMenuView tags = Robolectric.buildActivity(TagsMenuView.class).setup().get();
		// Idling after setup lets list updates posted by the menu land before a test reads the
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
		return tags;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.lstItems);
	}

	/** Taps a row of the tags screen and plays the editor it opens, then hands back its result. */
	private static Activity open(TagsMenuView tags, int row) {
		list(tags).performItemClick(list(tags).getChildAt(row), row, row);
		Intent intent = shadowOf(tags).getNextStartedActivity();
		Class<? extends Activity> type = row < 2 ? TagsTitleView.class : TagsTableView.class;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	/**
	 * Types the search text, taps the hit-th filtered row and expects the editor to finish; the
	 * result then goes back with the row as request code, e.g. pick(tags, 2, "dam", 0) chooses the
	 * first hit of the sport list.
	 */
	private static void pick(TagsMenuView tags, int row, String search, int hit) {
		TagsTableView table = (TagsTableView) open(tags, row);
		((EditText) table.findViewById(R.id.txtSearch)).setText(search);
		shadowOf(Looper.getMainLooper()).idle();
		list(table).performItemClick(null, hit, hit);
		assertTrue(table.isFinishing());
		tags.onActivityResult(row, Activity.RESULT_OK, null);
	}

	private static String rowText(TagsMenuView tags, int row) {
		// Builds a fresh view for the row through the adapter, so the text reflects the adapter's
		// current data and not a child already on screen.
		return ((TextView) list(tags).getAdapter().getView(row, null, list(tags)).findViewById(R.id.txtItem)).getText().toString();
	}

	@Test
	public void uploadNeedsTitleSportPlaceAndForVideosAFavouriteTeam() {
		TagsMenuView tags = tags();
		View upload = tags.findViewById(R.id.btnUpload);
		assertEquals(7, list(tags).getAdapter().getCount());
		// With no team picked, row 6 shows the default "Sport i Sverige".
		assertEquals("Sport i Sverige", rowText(tags, 6));
		assertFalse(upload.isEnabled());

		TagsTitleView title = (TagsTitleView) open(tags, 0);
		assertEquals("Filmtitel...", ((EditText) title.findViewById(R.id.txtText)).getHint().toString());
		((EditText) title.findViewById(R.id.txtText)).setText("  Derby i Malmö ");
		title.onBackPressed();
		tags.onActivityResult(4, Activity.RESULT_OK, null);
		assertEquals("Derby i Malmö", app.currentMultimediaTitle);
		assertFalse(upload.isEnabled());

		// Upload stays off until both the sport row and the place row have a value.
		pick(tags, 2, "dam", 0);
		assertEquals("Fotboll", rowText(tags, 2));
		assertFalse(upload.isEnabled());
		pick(tags, 5, "lu", 0);
		assertEquals("Lund", rowText(tags, 5));
		assertTrue(upload.isEnabled());

		// With every favourite team cleared, video upload is disabled again; the same state in
		// picture mode, with six rows, still allows upload.
		for (DrupalTaxonomyObject team : app.favTeamsTags) team.setSelected(false);
		tags.onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(upload.isEnabled());
		app.currentSelectedType = 2;
		TagsMenuView picture = tags();
		assertEquals(6, list(picture).getAdapter().getCount());
		assertTrue(picture.findViewById(R.id.btnUpload).isEnabled());
	}

	@Test
	public void editModeClearsARowAndTheFavouriteTeamFallsBack() {
		app.currentMultimediaTitle = "Derby";
		TagsMenuView tags = tags();
		pick(tags, 2, "", 0);
		pick(tags, 5, "", 0);
		pick(tags, 6, "malm", 0);
		assertEquals("Malmö FF & \"Di blåe\"", rowText(tags, 6));
		assertTrue(tags.findViewById(R.id.btnUpload).isEnabled());

		// Edit mode shows a delete button on each row that has a value.
		tags.findViewById(R.id.btnEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View delete = list(tags).getAdapter().getView(6, null, list(tags)).findViewById(R.id.btnDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deleting the favourite team does not empty the row: it falls back to the default team,
		// whose id replaces the stored one.
		delete.performClick();
		assertEquals("Sport i Sverige", rowText(tags, 6));
		assertEquals(419, tags.getSharedPreferences("taxonomy", 0).getInt("stored_team_tid", 0));

		// Deleting the sport empties its row and removes the stored name, which disables upload
		// again.
		list(tags).getAdapter().getView(2, null, list(tags)).findViewById(R.id.btnDelete).performClick();
		assertEquals("", rowText(tags, 2));
		assertNull(tags.getSharedPreferences("taxonomy", 0).getString("stored_sport_name", null));
		assertFalse(tags.findViewById(R.id.btnUpload).isEnabled());
	}

	@Test
	public void descriptionIsKeptOnBack() {
		app.currentSelectedType = 2;
		app.currentMultimediaDescription = "Första halvlek";
		TagsMenuView tags = tags();
		// In picture mode the title hint differs from the video hint.
		assertEquals("Bildtitel...", ((EditText) open(tags, 0).findViewById(R.id.txtText)).getHint().toString());
		TagsTitleView description = (TagsTitleView) open(tags, 1);
		EditText text = description.findViewById(R.id.txtText);
		assertEquals("Första halvlek", text.getText().toString());
		text.setText("Andra halvlek ");
		// The trailing space is trimmed on back, and the editor finishes with RESULT_OK.
		description.onBackPressed();
		assertEquals("Andra halvlek", app.currentMultimediaDescription);
		assertEquals(Activity.RESULT_OK, shadowOf(description).getResultCode());
	}

	@Test
	public void searchFiltersAsYouTypeAndOneTagIsSelected() {
		TagsMenuView tags = tags();
		TagsTableView sports = (TagsTableView) open(tags, 2);
		assertEquals("Sport", ((TextView) sports.findViewById(R.id.txtTitle)).getText().toString());
		EditText search = sports.findViewById(R.id.txtSearch);
		// Matching ignores case: "FOT" leaves three sports.
		search.setText("FOT");
		assertEquals(3, list(sports).getAdapter().getCount());
		// "ll h" spans the end of the name and the start of the suffix, so the search runs on the
		// shown text, name plus suffix, and only one sport matches.
		search.setText("ll h");
		assertEquals(1, list(sports).getAdapter().getCount());
		TextView hit = list(sports).getAdapter().getView(0, null, list(sports)).findViewById(R.id.txtItem);
		assertEquals("Fotboll herr", hit.getText().toString());
		assertEquals("herr", ((DrupalTaxonomyObject) list(sports).getItemAtPosition(0)).getSuffix());
		// After one sport is picked, clearing the search shows all six again, and exactly one of
		// them is selected.
		list(sports).performItemClick(null, 0, 0);
		search.setText("");
		assertEquals(6, list(sports).getAdapter().getCount());
		int selected = 0;
		for (DrupalTaxonomyObject sport : app.sportsLevel1And2Tags) if (sport.isSelected()) selected++;
		assertEquals(1, selected);

		TagsTableView teams = (TagsTableView) open(tags, 3);
		((EditText) teams.findViewById(R.id.txtSearch)).setText("ll h");
		assertEquals(0, list(teams).getAdapter().getCount());
		((EditText) teams.findViewById(R.id.txtSearch)).setText("göteborg");
		assertEquals(1, list(teams).getAdapter().getCount());
	}
}
