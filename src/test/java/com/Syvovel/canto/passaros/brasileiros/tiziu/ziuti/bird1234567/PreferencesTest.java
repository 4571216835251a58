/*
 * Follows the user's path to the play-mode setting. Menu item 1 of the launcher must start
 * PodcastPreferences, whose preference fragment holds DEFAULT_PLAY_MODE. The test checks that the
 * default is STREAM with summary "Stream". It then checks that setting the value to DOWNLOAD's
 * name changes both what getDefaultPlayMode returns and the shown summary.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void playModeChosenInPreferencesOpenedFromLauncherMenuIsTheDefault() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf(launcher).clickMenuItem(1);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
		// Runs pending main-thread work so the preference fragment is in place before it is looked
		// up.
		ShadowLooper.idleMainLooper();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
		assertEquals("Stream", playMode.getSummary().toString());

		// The stored value is the enum constant's name, the form getDefaultPlayMode is expected to
		// read back.
		playMode.setValue(PlayerType.DOWNLOAD.name());

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
		assertEquals("Download first", playMode.getSummary().toString());
	}
}
