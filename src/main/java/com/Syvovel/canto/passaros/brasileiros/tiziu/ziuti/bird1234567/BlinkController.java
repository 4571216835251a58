package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes a label blink: runs its Runnable on the main thread every half second from start() until
 * stop().
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable blink;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
