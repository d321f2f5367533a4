/*
 * Finds the launcher activity at run time by asking the package manager which activities of this
 * app answer MAIN with the LAUNCHER category. It loads that activity class by name and builds it
 * with the launch intent while the camera process runs. It then prints the camera's output and the
 * visible view tree, depth first.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone would: the camera stand-in, then the activity of the manifest's
 * launcher intent, and prints what its screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestHost.startCamera();
		// setPackage limits the query to this app's own activities, and get(0) takes the first
		// match, so an app without a launcher activity throws here.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0).activityInfo;
		// setClassName makes the query intent explicit for the activity found, so the built
		// activity's getIntent() carries the MAIN action and the LAUNCHER category.
		Activity start = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
				launcher.setClassName(info.packageName, info.name)).setup().get();

		System.out.println("camera stand-in: " + TestHost.cameraLines);
		System.out.println("screen " + info.name + " \"" + start.getTitle() + "\":");
		print(start.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		TestHost.stopCamera();
	}

	private static void print(View view, String indent) {
		// A view that is INVISIBLE or GONE ends the walk here, so its whole subtree is left out.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without an id (View.NO_ID is -1) print no name.
		String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
		// Subclasses of TextView, such as Button and EditText, also print their text.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
