package com.wellavex.swap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start command (README), not a test: starts the app as Android would, SwapApplication first
 * (with the web service stand-in up, see StandInApplication), then the manifest's launcher
 * activity; prints what the first screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("Web service stand-in at " + StandInApplication.server.servicesUrl()
				+ " and " + StandInApplication.server.eventBitUrl());

		// The launcher class comes from the manifest's launch intent. Renaming the launcher
		// activity needs no change here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		android.app.Activity activity = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get();
		// The version check and the enterprise configuration answer on worker threads.
		Thread.sleep(2000);
		// After the sleep, idling the main looper runs the callbacks that the worker threads
		// posted back. Without it, their results would not show on screen yet.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Versions stored from index.json:");
		// Only keys starting with "AppVersion" in the "Swap" preferences are printed. Other stored
		// settings are skipped.
		for (Map.Entry<String, ?> e : app.getSharedPreferences("Swap", Context.MODE_PRIVATE).getAll().entrySet()) {
			if (e.getKey().startsWith("AppVersion")) {
				System.out.println("  " + e.getKey() + " = " + e.getValue());
			}
		}
		System.out.println("First screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
		printTexts(activity.getWindow().getDecorView(), "  ");
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The null check sits in the loop condition. An activity without an options menu prints no
		// menu lines.
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("  menu: " + menu.getItem(i).getTitle());
			}
		}

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup(). A width or height of 0
		// would make createBitmap reject it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
	 * children. Each TextView, including subclasses such as Button, with non-empty text prints one
	 * line, and the indent is passed down unchanged.
	 */
	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
