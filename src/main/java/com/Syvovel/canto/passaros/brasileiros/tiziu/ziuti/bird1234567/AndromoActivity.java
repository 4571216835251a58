package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: lays out the screen through its setContentView() hook, sets up the
 * toolbar and Up navigation to the parent named by getParentClassNamesArray(), tells the screen
 * the toolbar's colours, and adds the preferences item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final int MENU_PREFERENCES = 1;

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called once the toolbar is laid out, with its background colour and its text colour; -1
	 * stands for a colour the toolbar does not set, which the screen then takes from its theme.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		} else if (toolbar != null) {
			toolbar.setVisibility(Toolbar.GONE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			Drawable background = toolbar.getBackground();
			onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		}
	}

	/**
	 * The screens hear only this app's broadcasts: a receiver that is not exported takes none from
	 * other apps. The flag exists from API 33, so older releases use the plain call.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	public void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_PREFERENCES) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			try {
				Intent parent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(parent);
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen can go Up to its parent: the first class its parent array names must
	 * be a screen of this app.
	 */
	public static class ParentChecker {

		/** The style asked for; this app has only the "material" one. */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0 || activity.getClass().getName().equals(parents[0])) {
				return false;
			}
			Intent parent = new Intent().setClassName(activity, parents[0]);
			return activity.getPackageManager().resolveActivity(parent, 0) != null;
		}
	}
}
