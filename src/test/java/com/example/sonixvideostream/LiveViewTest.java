/*
 * Robolectric tests of the live view, SonixVideoStreamActivity, driven through TestHost helpers
 * that start and stop the camera, join networks and run the clock. Each test sets its
 * preconditions first: "UserInfo" preferences are written before the activity opens, and the
 * camera and the network are chosen before it too. Assertions then read the activity's fields,
 * toasts, broadcast intents and the lines the camera printed. tearDown closes the live view and
 * stops the camera after every test, so no stream or camera carries into the next test.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.newbright.dashcam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Gives the resource id that the view's current drawable was built from, so icons can be
	 * compared with R.drawable ids.
	 */
	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static void touch(View view, int action) {
		// Down time and event time are both now, at point 0,0 with no meta state.
		// dispatchTouchEvent sends the event to the view's touch listener, as a finger would.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	static void assertFramesPerSecond(SonixVideoStreamActivity live) {
		String fps = live.text.getText().toString();
		// The label must read "FPS=" followed by a whole number of at least 10: "FPS=12" passes
		// and "FPS=9" fails. The && stops parseInt from running on text without the prefix. The
		// text itself is the failure message.
		assertTrue(fps, fps.startsWith("FPS=") && Integer.parseInt(fps.substring(4)) >= 10);
	}

	@After
	public void tearDown() throws Exception {
		TestHost.closeLiveView();
		TestHost.stopCamera();
	}

	@Test
	public void liveViewShowsTheCameraStream() throws Exception {
		SonixVideoStreamActivity live = TestHost.streamFromCamera();
		// Waits up to 5 s for the first heartbeat, then 2 s more, before it checks that the stream
		// was started and that the firmware version was read.
		TestHost.runUntil(5000, () -> TestHost.cameraPrinted("heartbeat"));
		TestHost.run(2000);
		assertTrue(TestHost.cameraPrinted("start"));
		assertEquals("v1.2.3.4", GetVersion.fw_version);
		assertEquals("2026-12-17", GetVersion.fw_date);
		assertFramesPerSecond(live);
		int signal = imageOf(live.mImgWifi);
		// Either of two signal icons passes.
		assertTrue(signal == R.drawable.btn_wifi_strong || signal == R.drawable.btn_wifi_middle);

		// back from another screen, the stream and the heartbeats go on
		TestHost.liveView.pause();
		TestHost.run(500);
		TestHost.liveView.resume();
		TestHost.run(500);
		// Heartbeats are counted only after a 500 ms settle following resume. At least 3 more must
		// arrive in the next 1.5 s.
		long heartbeats = TestHost.cameraPrintCount("heartbeat");
		TestHost.run(1500);
		assertTrue(TestHost.cameraPrintCount("heartbeat") >= heartbeats + 3);
		assertFramesPerSecond(live);

		TestHost.closeLiveView();
		// Closing the screen must make the camera print "end".
		TestHost.runUntil(5000, () -> TestHost.cameraPrinted("end"));
	}

	@Test
	public void heldDirectionsAndCustomButtonsSendTheirCommands() throws Exception {
		TestHost.startCamera();
		TestHost.joinWifi(TestHost.CAMERA_SSID);
		SonixVideoStreamActivity live = TestHost.openLiveView();

		touch(live.img_up, MotionEvent.ACTION_DOWN);
		TestHost.runUntil(5000, () -> TestHost.cameraPrinted("up (custom 4)"));
		// While it is held, the up button shows its selected icon.
		assertEquals(R.drawable.up_select, imageOf(live.img_up));
		touch(live.img_left, MotionEvent.ACTION_DOWN);
		// Holding left while up is still down gives the combined direction.
		TestHost.runUntil(5000, () -> TestHost.cameraPrinted("up-left (custom 0)"));
		touch(live.img_left, MotionEvent.ACTION_UP);
		touch(live.img_up, MotionEvent.ACTION_UP);
		// Once no direction is held, the send thread is cleared to null.
		TestHost.runUntil(5000, () -> live.mUDPSendThread == null);

		// Custom button index 3 sends its own command while it is held.
		touch(live.mImgBtnSendCommand[3], MotionEvent.ACTION_DOWN);
		TestHost.runUntil(5000, () -> TestHost.cameraPrinted("right (custom 3)"));
		touch(live.mImgBtnSendCommand[3], MotionEvent.ACTION_UP);
		TestHost.runUntil(5000, () -> live.mUDPSendThread == null);
	}

	@Test
	public void dualViewTogglesThePairAndBack() {
		TestHost.joinWifi("HomeNetwork");
		SonixVideoStreamActivity live = TestHost.openLiveView();

		live.mImgBtnDual.performClick();
		assertEquals(View.VISIBLE, live.dualView.getViewLeft().getVisibility());
		// isShown is false because the single view is GONE.
		assertFalse(live.dualView.getViewSingle().isShown());
		// The record button is hidden in dual mode.
		assertEquals(View.INVISIBLE, live.mImgBtnVideo.getVisibility());
		assertEquals(R.drawable.frame_2, imageOf(live.img_frame));

		// in dual mode a tap on the picture returns to the single view
		live.img_frame.performClick();
		assertTrue(live.dualView.getViewSingle().isShown());
		assertFalse(live.dualView.getViewLeft().isShown());
		assertEquals(View.VISIBLE, live.mImgBtnDual.getVisibility());
	}

	@Test
	public void lostStreamReconnectsAndOffTheCameraWifiCloses() throws Exception {
		// The wait time is stored before the live view opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
				.edit().putInt("WaitTime", 1000).commit();
		SonixVideoStreamActivity live = TestHost.streamFromCamera();

		WifiManager wifiManager = TestHost.scan(TestHost.CAMERA_SSID);
		TestHost.stopCamera();
		// With the camera stopped, the test waits up to 10 s for the reconnect toast.
		TestHost.runUntil(10000, () -> "Reconnecting.....".equals(ShadowToast.getTextOfLatestToast()));
		int netId = shadowOf(wifiManager).getLastEnabledNetwork().first;
		// The network enabled last must be the camera's, with its SSID in quotes as WifiAdmin
		// writes it.
		assertEquals("\"" + TestHost.CAMERA_SSID + "\"", shadowOf(wifiManager).getWifiConfiguration(netId).SSID);
		assertEquals(R.drawable.btn_wifi_disconnect, imageOf(live.mImgWifi));
		assertFalse(live.isFinishing());

		TestHost.joinWifi("HomeNetwork");
		// Moving to a different network makes the activity finish and clear its listen thread.
		TestHost.runUntil(5000, live::isFinishing);
		assertNull(live.mUDPListenThread);
	}

	@Test
	public void automaticConnectJoinsTheCameraFromTheScan() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Automatic connect and an SSID are stored before the scan and before the screen opens.
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
				.putBoolean("Connect", true).putString("SSID", "RACECAM").commit();
		WifiManager wifiManager = TestHost.scan(TestHost.CAMERA_SSID);
		TestHost.startCamera();
		TestHost.joinWifi("HomeNetwork");
		SonixVideoStreamActivity live = TestHost.openLiveView();

		int netId = shadowOf(wifiManager).getLastEnabledNetwork().first;
		assertEquals("\"" + TestHost.CAMERA_SSID + "\"", shadowOf(wifiManager).getWifiConfiguration(netId).SSID);
		// The camera network was enabled, but the stream has not started yet.
		assertNull(live.mUDPListenThread);
		// a refused password is told
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		// Lets the broadcast be delivered before the sent intents are checked.
		TestHost.run(50);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "BROADCAST_WIFI_CONNECT_ERROR".equals(i.getAction())));

		TestHost.joinWifi(TestHost.CAMERA_SSID);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Joining the camera and a connectivity broadcast must bring the picture within 10 s.
		TestHost.runUntil(10000, () -> TestHost.pictureShown(live));
	}

	@Test
	public void aSilentCameraDoesNotHoldTheScreen() throws Exception {
		TestHost.joinWifi(TestHost.CAMERA_SSID);
		long opening = System.currentTimeMillis();
		SonixVideoStreamActivity live = TestHost.openLiveView();
		// No camera is started here, yet opening must take under 3 s of wall time.
		assertTrue(System.currentTimeMillis() - opening < 3000);
		// once the version request ends unanswered, the stream is started without the version
		TestHost.runUntil(6000, () -> live.mUDPListenThread != null);
		// The version field is left empty when nobody answers.
		assertEquals("", GetVersion.fw_version);
	}

	@Test
	public void appKeyStartsTheStreamFromTheCameraKeyReply() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
				.edit().putString("APPSetKey", "KEY1").commit();
		TestHost.startCamera();
		TestHost.joinWifi(TestHost.CAMERA_SSID);
		SonixVideoStreamActivity live = TestHost.openLiveView();
		// With an app key set, the stream is not started at open. It waits for the camera's key
		// reply.
		assertNull(live.mUDPListenThread);

		TestHost.runUntil(10000, () -> TestHost.pictureShown(live));
		assertNotNull(live.mUDPListenThread);
		assertTrue(TestHost.cameraPrinted("start"));
	}
}
