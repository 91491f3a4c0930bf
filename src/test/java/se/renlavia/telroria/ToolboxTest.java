/*
 * Checks two Toolbox parsers under Robolectric: cutting text between markers, and turning EXIF
 * degree/minute/second rationals into decimal degrees.
 */
package se.renlavia.telroria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.renlavia.telroria.Utils.Toolbox;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {

	@Test
	public void stringBetweenTakesFirstStartAndNextEnd() {
		assertEquals("Brynäs", Toolbox.getStringBetween("<fav>*name*Brynäs*name**nid*502*nid*</fav>", "*name*", "*name*"));
		// When start and end markers are the same text, the end is searched only after the start
		// marker, so "*nid*" yields 502 and not an empty string.
		assertEquals("502", Toolbox.getStringBetween("*name*a*name**nid*502*nid*", "*nid*", "*nid*"));
		assertEquals("a", Toolbox.getStringBetween("<b>a</b><b>c</b>", "<b>", "</b>"));
		// An empty string comes back when the start is missing, when no end follows it, or when
		// the only end comes before the start.
		assertEquals("", Toolbox.getStringBetween("no markers", "<favs>", "</favs"));
		assertEquals("", Toolbox.getStringBetween("<favs><fav>", "<favs>", "</favs"));
		assertEquals("", Toolbox.getStringBetween("</favs><favs>", "<favs>", "</favs"));
	}

	@Test
	public void degreesFromExifAreTheInverseOfTheExifForm() {
		assertEquals(59.5, Toolbox.convertToDegree("59/1,30/1,0/1000"), 1e-6);
		// 59 + 19/60 + (45480/1000)/3600 = 59 + 0.316667 + 0.012633 ≈ 59.3293.
		assertEquals(59.3293, Toolbox.convertToDegree("59/1,19/1,45480/1000"), 1e-5);
		for (double degrees : new double[] { 0.25, 11.97, 57.70001, 179.999 }) {
			// Round trip through MainMenuView's encoder must give the starting value back within
			// 1e-5.
			assertEquals(degrees, Toolbox.convertToDegree(MainMenuView.degreeDecimal2ExifFormat(degrees)), 1e-5);
		}
	}
}
