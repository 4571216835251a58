/*
 * Builds the launcher, and optionally the screen named by the screen property, then lets
 * ServiceHost deliver the services those activities start. It then lays out, prints and renders
 * the window at a fixed 1080 by 1920. The text output walks the view tree, and the image is
 * written as a PNG named after the screen.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric. Launches the launcher (or, with -Dscreen=NAME,
 * the screen of that class), prints the texts it shows and saves a screenshot under target/.
 * Not part of the test run: mvn test -Dtest=StartApp [-Dscreen=Audio203432]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// An empty property means the launcher itself is shown.
		String screen = System.getProperty("screen", "");
		// Created first because its constructor registers the AudioService binder for the
		// bindService calls made while the activities start.
		ServiceHost host = new ServiceHost();
		Activity activity = Robolectric.buildActivity(Launcher.class).setup().get();
		if (!screen.isEmpty()) {
			// The screen is found by class name in the launcher's package, so -Dscreen=Audio203432
			// starts that package's Audio203432. This happens after the launcher itself has been
			// set up.
			activity = Robolectric.buildActivity(Class.forName(Launcher.class.getPackage().getName() + "." + screen).asSubclass(Activity.class),
					new Intent().setClassName(activity, Launcher.class.getPackage().getName() + "." + screen)).setup().get();
		}
		host.run();
		View root = activity.getWindow().getDecorView();
		// Measures and lays out at exactly the bitmap's size, so the printed tree and the
		// screenshot share one layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", (screen.isEmpty() ? "Launcher" : screen) + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped with all
	 * its children, and only TextViews with non-empty text are printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
