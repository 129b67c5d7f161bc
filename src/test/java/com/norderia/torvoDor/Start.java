/*
 * Walks the app's screens breadth-first under Robolectric. A queue of intents starts with one,
 * each activity class is opened once, and every activity the opened one starts joins the queue.
 * For each screen it prints the texts and writes a PNG of the window, plus one for any dialog
 * still showing, sized by the activity's declared orientation. A local BackendServer runs for the
 * whole walk.
 */
package com.norderia.torvoDor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.ui.DetectorClientActivity;

/**
 * The start: Robolectric hosts the app. It boots the application from the manifest, opens the
 * launcher activity (or the activity named by -Dstart=...), then each activity that the app
 * itself starts, and for each screen prints its visible texts and writes a PNG under
 * target/screens/. Run with: mvn -q test -Dtest=Start [-Dstart=com.norderia.torvoDor.torvoDor]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
	@Test
	public void run() throws Exception {
		BackendServer server = BackendServer.start(new File("target/server-data"));
		Application app = RuntimeEnvironment.getApplication();
		// Without -Dstart the walk begins at the manifest's launcher activity; with it, the walk
		// begins at the named class through an explicit ACTION_VIEW intent.
		String first = System.getProperty("start", "");
		Intent intent = first.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent(Intent.ACTION_VIEW).setClassName(app, first);
		ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
		Set<String> seen = new HashSet<String>();
		queue.add(intent);
		int n = 0;
		DetectorService service = null;
		while (!queue.isEmpty()) {
			intent = queue.poll();
			String name = intent.getComponent().getClassName();
			// Classes are visited once by name, so a screen started again with other extras is
			// skipped, and the walk ends once no new class turns up.
			if (!seen.add(name)) continue;
			// Built only once, and before the activity, since the binder must be registered before
			// that screen calls bindService.
			if (name.equals(DetectorClientActivity.class.getName()) && service == null) {
				// The OS creates DetectorService when the driving screen binds it; Robolectric hands
				// bindService the binder registered beforehand.
				service = Robolectric.buildService(DetectorService.class).create().get();
				shadowOf(app).setComponentNameAndServiceForBindService(
						new ComponentName(app, DetectorService.class), service.onBind(null));
			}
			Activity activity = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			// A few seconds pass on each screen, as for a user looking at it (e.g. the intro's EULA).
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			// Tags number the screens in order: if DetectorClientActivity is the third screen, its
			// tag is 03-DetectorClientActivity.
			String tag = String.format("%02d-%s", ++n, name.substring(name.lastIndexOf('.') + 1));
			System.out.println("== " + tag + (activity.isFinishing() ? " (finished)" : ""));
			// portrait must be set before show, which reads it to choose the bitmap size.
			portrait = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			show(activity.getWindow().getDecorView(), tag);
			// The latest dialog may belong to any screen opened so far; it is drawn only while it
			// is still showing.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("   dialog:");
				show(dialog.getWindow().getDecorView(), tag + "-dialog");
			}
			Intent next;
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				// Intents without a component are only printed, never opened.
				if (next.getComponent() != null) queue.add(next);
				else System.out.println("   starts " + next);
			}
		}
		server.stop();
	}

	/** Portrait screens (the car locator's) are drawn 480x800. */
	private static boolean portrait;

	private static void show(View root, String tag) throws Exception {
		int width = portrait ? 480 : 800, height = portrait ? 800 : 480;
		// Measuring to exactly the chosen size and laying out before drawing gives the views real
		// bounds; without this step they would draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + tag + ".png");
		// Creates target/screens when the first screen is written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screen: " + file);
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text falls back to the hint, and newlines become spaces so that each view
			// prints on one line.
			CharSequence s = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (s != null && s.length() > 0) System.out.println("   " + s.toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
