/*
 * Preference screen loaded from XML that keeps each list preference's summary set to its selected
 * entry. The change listener is active only between onResume and onPause. Because of that,
 * onResume refreshes the play-mode summary itself, which picks up changes made while the screen
 * was paused.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Show the app preferences.
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreatePreferences; that must happen before onResume, which dereferences it.
	 */
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// The cast requires the XML to define DEFAULT_PLAY_MODE as a ListPreference.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");

	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// getEntry gives the display label for the stored value, not the raw value.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Keys not on this screen give null, which fails the instanceof test and is ignored.
		final Preference preference = findPreference(key);
		// Set summary to be the user-description for the selected value
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		}
	}
}
