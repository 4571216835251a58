package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Show the app preferences.
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in a(); that must happen before onResume, which dereferences it.
	 */
	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		PreferenceScreen screen = a_4.a(d_3, a_4.c);
		android.support.v7.preference.d manager = a_4;
		boolean result = false;
		// The screen is swapped only when a different one was produced, and only then is result
		// set.
		if (screen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = screen;
			result = true;
		}

		// The hasMessages check keeps at most one message 1 pending.
		if (result && screen != null) {
			b = true;
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Looked up after the screen is installed; the key must match the one getDefaultPlayMode
		// reads.
		playModePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");

	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so the listener is active only while resumed.
		super.onPause();
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on every resume, because changes made while paused send no callback here.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final Preference connectionPref = a(key);
		// Set summary to be the user-description for the selected value
		if (connectionPref instanceof ListPreference) {
			connectionPref.a(((ListPreference) connectionPref).f());
		}
	}
}
