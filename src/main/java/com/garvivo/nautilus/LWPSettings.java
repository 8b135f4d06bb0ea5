package com.garvivo.nautilus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, on the preferences file that LWPService's engines listen to.
 */
public class LWPSettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource, so values are read from and written to the
		// file the wallpaper's engines listen to.
		getPreferenceManager().setSharedPreferencesName(LWPService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
	}
}
