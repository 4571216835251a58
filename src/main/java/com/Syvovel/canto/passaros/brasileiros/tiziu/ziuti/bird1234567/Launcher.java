/*
 * Builds its list from the class names in R.array.playlist_screens, keeping only those the package
 * manager resolves. A tap launches the class name stored at the tapped position. The overrides
 * mark this as a top-level screen for the base activity: toolbar shown, no parent screens and no
 * custom window color.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the playlist screens by their titles and opens the one tapped. Every
 * screen's Up leads back here (R.array.activity_000_classes).
 */
public class Launcher extends AndromoActivity implements AdapterView.OnItemClickListener {

	/**
	 * Runs parallel to the list's titles, so entry i is the class shown in row i.
	 */
	private final List<String> screens = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		List<String> titles = new ArrayList<>();
		for (String screen : getResources().getStringArray(R.array.playlist_screens)) {
			try {
				// loadLabel gives the activity's label, or the application's label when the
				// activity has none. The class is added only after its label is found, which keeps
				// this list and titles aligned.
				titles.add(getPackageManager().getActivityInfo(new ComponentName(this, screen), 0).loadLabel(getPackageManager()).toString());
				screens.add(screen);
			} catch (PackageManager.NameNotFoundException e) {
				// a screen that is not declared is not listed
			}
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// setClassName with this Context resolves the class inside this app's own package.
		startActivity(new Intent().setClassName(this, screens.get(position)));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// An empty array means there is no parent to return to.
		return new String[0];
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}
}
