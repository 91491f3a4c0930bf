/*
 * Stand-in for the Vitamio player engine's LibsChecker, which no package registry serves.
 * There are no native decoder libraries to check, so the check always passes.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
