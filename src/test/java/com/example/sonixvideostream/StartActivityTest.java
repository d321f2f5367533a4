/*
 * Robolectric tests that drive StartActivity and ConnectActivity by clicking their views, then
 * check what the shadows recorded: permission requests, started intents, dialogs and toasts. The
 * first test goes through the settings panel, the privacy link and the hidden heart-beat dialog,
 * then starts on the camera's Wi-Fi. The second joins another network before the activity is
 * created, and follows the start button through ConnectActivity to the manual screen.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.newbright.dashcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * The clicks run back to back on the test thread, with no looper idling or clock advance
	 * between them.
	 */
	private static void tapLogo(StartActivity start, int times) {
		for (int i = 0; i < times; i++)
			start.findViewById(R.id.image_cam).performClick();
	}

	/**
	 * Acts on whichever dialog Robolectric saw shown last, so the heart-beat dialog must be the
	 * latest one open. After the positive button it idles the main looper, so anything the click
	 * posted has run before the caller reads the toast.
	 */
	private static void enterHeartBeat(String value) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialogedittext)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startScreenAsksLocationShowsVersionSettingsAndHeartBeat() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);

		// getLastRequestedPermission keeps only the most recent requestPermissions call, so coarse
		// location must be part of that last request.
		assertTrue(Arrays.asList(shadowOf(start).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
		assertEquals("App version: v1.0", ((TextView) start.findViewById(R.id.lbl_version)).getText().toString());

		// The first image_setting click shows this panel and the second hides it. Its children are
		// picked by position, so reordering them in the layout changes which screen each click
		// opens.
		ViewGroup panel = start.findViewById(R.id.layout_setting);
		start.findViewById(R.id.image_setting).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.getChildAt(0).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the intent
		// started by the click just before it.
		assertEquals(SetActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		panel.getChildAt(1).performClick();
		assertEquals(APPSetActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(R.id.image_setting).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		start.findViewById(R.id.btn_privacy_policy).performClick();
		// Only the action is checked, not the address the intent opens.
		assertEquals(Intent.ACTION_VIEW, shadowOf(start).getNextStartedActivity().getAction());

		// the first four quick taps turn the hidden mode on; four more off, four more on again
		tapLogo(start, 4);
		// The empty entry is turned down with the prompt toast.
		enterHeartBeat("");
		assertEquals("Please enter HeartBeat time (ms)", ShadowToast.getTextOfLatestToast());
		// The eight taps are a full off-then-on cycle, so the latest dialog is a new one when 500
		// is typed.
		tapLogo(start, 8);
		enterHeartBeat("500");
		assertEquals("HeartBeat Time = 500", ShadowToast.getTextOfLatestToast());

		TestHost.joinWifi(TestHost.CAMERA_SSID);
		start.findViewById(R.id.image_start).performClick();
		Intent live = shadowOf(start).getNextStartedActivity();
		assertEquals(SonixVideoStreamActivity.class.getName(), live.getComponent().getClassName());
		// The default of 0 makes a missing HeartBeatTime extra fail here, so 500 can only come
		// from the value accepted in the dialog.
		assertEquals(500, live.getIntExtra("HeartBeatTime", 0));
	}

	@Test
	public void offTheCameraWifiStartLeadsToTheManual() {
		// The SSID is set before the activity is created, so whatever the start screen reads about
		// Wi-Fi is already this network.
		TestHost.joinWifi("HomeNetwork");
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.image_start).performClick();
		assertEquals(ConnectActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		// Each button gets a new ConnectActivity, because the first one is finishing after
		// btn_close.
		ConnectActivity connect = Robolectric.setupActivity(ConnectActivity.class);
		connect.findViewById(R.id.btn_close).performClick();
		assertTrue(connect.isFinishing());

		connect = Robolectric.setupActivity(ConnectActivity.class);
		connect.findViewById(R.id.btn_connect).performClick();
		assertTrue(connect.isFinishing());
		Intent manual = shadowOf(connect).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
		// ManualActivity is built with the very intent ConnectActivity started, so any extras it
		// set reach the manual screen.
		ManualActivity shown = Robolectric.buildActivity(ManualActivity.class, manual).setup().get();
		// The first child of the content frame is cast to TextView, so a layout that puts another
		// view first fails here.
		TextView text = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("RACECAM"));
	}
}
