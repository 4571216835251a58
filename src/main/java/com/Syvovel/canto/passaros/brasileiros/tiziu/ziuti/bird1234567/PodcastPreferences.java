/*
 * Screen that shows the preferences fragment under a toolbar with Up navigation. Its static
 * getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment's list preference edits.
 * Stopping the screen also notifies AdManager.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	/**
	 * Falls back to STREAM when the key is absent. A stored string that is not a PlayerType
	 * constant name makes valueOf throw.
	 */
	public static PlayerType getDefaultPlayMode(final Context context) {
		PlayerType defPlayMode = PlayerType.STREAM;

		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String defPlayModeString = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			defPlayMode = PlayerType.valueOf(defPlayModeString);
		}

		return defPlayMode;
	}

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.podcast_preferences_layout);

		// Runs on every onCreate, including recreation, so a new fragment replaces any restored
		// one in the container.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	/**
	 * Up finishes the screen, and the item is still handed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Close the screen when the Home/Up button is pressed.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs after super.onStop, so AdManager sees the activity already stopped.
		AdManager.onActivityStop(this);
	}

}
