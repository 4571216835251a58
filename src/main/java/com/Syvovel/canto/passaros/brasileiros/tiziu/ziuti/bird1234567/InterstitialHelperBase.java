/*
 * Runs a caller's action at a point around an interstitial ad chosen by the subclass's getState
 * value. show stores the action and runs it before loading, right after loading, or after a failed
 * load; otherwise it waits for finishAd or dismissAd, which subclasses call when the ad closes.
 * runPendingAction clears the action after running it, so one show runs it at most once. Static
 * methods keep a single broadcast receiver that copies the current item from a Paused state
 * broadcast while pendingRestore is set.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
	boolean ready = true;

	/**
	 * Static, so this playback snapshot is shared by every helper and written by the receiver
	 * below.
	 */
	static AudioItem currentItem;
	static boolean wasPlaying;
	static boolean pendingRestore;
	static Context appContext;

	private static AudioServiceReceiver receiver;

	private Runnable pendingAction;

	/**
	 * The null check makes repeat calls register just one receiver until unregisterReceiver clears
	 * it.
	 */
	static void registerReceiver(Context context) {
		if (receiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new AudioServiceReceiver();
			// Not exported, so other apps cannot deliver to it; the flag exists from API 33.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, intentFilter);
			}
		}
	}

	/**
	 * The reference is cleared even when unregistering throws, so a later registerReceiver always
	 * creates a fresh receiver.
	 */
	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	public static class AudioServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String serviceState = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
				// The state extra must name a PlaybackState constant; Enum.valueOf throws on null
				// or an unknown name.
				switch (AudioService.PlaybackState.valueOf(serviceState)) {
					case Paused:
						// pendingRestore is one-shot: only the first Paused broadcast after it is
						// set captures the item.
						if (InterstitialHelperBase.pendingRestore) {
							InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.CURRENT_ITEM");
							InterstitialHelperBase.pendingRestore = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean canShow(Activity activity);

	protected abstract int getState();

	/**
	 * Returns loadAd's result. For BEFORE_SHOW the action runs first; for AFTER_SHOW it runs once
	 * loadAd returns; for the finish states it waits unless loadAd returned false, in which case
	 * it runs at once.
	 */
	public final boolean show(final Activity activity, final Runnable action) {

		pendingAction = action;
		// Run the action up front when it should not wait for the ad
		if (getState() == DisplayState.BEFORE_SHOW) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}

		boolean loadingAd = loadAd(activity);

		if (!loadingAd || getState() == DisplayState.AFTER_SHOW) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}

		return loadingAd;
	}

	protected abstract boolean isLoaded();

	protected abstract boolean loadAd(Activity activity);

	/**
	 * AFTER_FINISH and AFTER_FINISH_OR_DISMISS both run the action here, while dismissAd runs it
	 * only for the second; under AFTER_FINISH a dismissed ad leaves it pending until the next show
	 * replaces it.
	 */
	protected final void finishAd() {
		if (getState() == DisplayState.AFTER_FINISH || getState() == DisplayState.AFTER_FINISH_OR_DISMISS) {
			runPendingAction();
		}
		AdManager.onInterstitialDone();
	}

	protected void onPrepare(Activity activity) {}

	protected final void dismissAd() {
		if (getState() == DisplayState.AFTER_FINISH_OR_DISMISS) {
			runPendingAction();
		}
		AdManager.onInterstitialDone();
	}
}
