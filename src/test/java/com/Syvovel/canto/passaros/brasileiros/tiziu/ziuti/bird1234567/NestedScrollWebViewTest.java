/*
 * Checks that the web view hands a vertical drag it cannot use to a nested-scrolling parent.
 * RecordingParent accepts only vertical nested scrolls, keeps the values it is handed and consumes
 * nothing. The test feeds a down event and then a move event, and compares the two recorded
 * arrays.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {

	/** A parent that takes part in vertical nested scrolling and records what it is handed. */
	static class RecordingParent extends FrameLayout {
		int[] preScroll;
		int[] scroll;

		RecordingParent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Accepting the vertical axis is what lets the web view's pre-scroll and scroll calls
			// reach this parent.
			return (axes & SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			// The consumed array is left untouched, so the child sees nothing taken and keeps the
			// whole distance.
			preScroll = new int[] {dx, dy};
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			scroll = new int[] {dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed};
		}
	}

	@Test
	public void dragPastTheTopIsHandedToTheNestedScrollingParent() {
		Context context = RuntimeEnvironment.getApplication();
		RecordingParent parent = new RecordingParent(context);
		NestedScrollWebView webView = new NestedScrollWebView(context, null);
		parent.addView(webView);
		long now = SystemClock.uptimeMillis();

		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// the finger moves 20 px down while the page is at its top: nothing is consumed here
		webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 120, 0));

		// Moving from y 100 to y 120 gives dy = 100 - 120 = -20; the page is at its top, so the
		// web view consumes none and reports all -20 as unconsumed.
		assertArrayEquals(new int[] {0, -20}, parent.preScroll);
		assertArrayEquals(new int[] {0, 0, 0, -20}, parent.scroll);
	}
}
