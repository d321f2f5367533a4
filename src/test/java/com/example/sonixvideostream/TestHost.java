/*
 * Static fields hold one camera process and one live-view controller, shared by every test in the
 * JVM, so startCamera/stopCamera and openLiveView/closeLiveView are used in pairs. startCamera
 * runs stubs/CameraStandIn.java with the current JDK's java binary. A daemon reader thread
 * collects the process's output lines in cameraLines, which cameraPrinted and cameraPrintCount
 * search; pressCameraButton writes to the process's stdin. Time passes only through run and
 * runUntil, which advance the main looper's clock and also sleep the real thread, so the app's
 * posted work and its socket threads both make progress.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the phone's Wi-Fi, the passing of time, and the camera stand-in of
 * stubs/ as a process on loopback.
 */
public class TestHost {
	/**
	 * This is the same SSID the camera process writes into its settings record.
	 */
	public static final String CAMERA_SSID = "RACECAM_STANDIN";

	private static Process camera;
	static ActivityController<SonixVideoStreamActivity> liveView;
	/**
	 * A copy-on-write list, because the reader thread appends while the test thread calls contains
	 * and stream.
	 */
	public static final List<String> cameraLines = new CopyOnWriteArrayList<>();

	public static void startCamera() throws Exception {
		cameraLines.clear();
		// The source file is launched by a relative path, so the working directory must be the one
		// that holds stubs/. Because stderr is merged into stdout, error output also ends up in
		// cameraLines.
		camera = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "stubs/CameraStandIn.java").redirectErrorStream(true).start();
		// The reader keeps its own reference, so resetting or replacing camera does not change the
		// stream it reads.
		Process process = camera;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; )
					cameraLines.add(line);
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		// CameraStandIn prints "camera ready" only after binding its UDP ports. If the line has
		// not appeared within 30 s, runUntil fails with "timed out".
		runUntil(30000, () -> cameraLines.contains("camera ready"));
	}

	public static void stopCamera() throws Exception {
		if (camera != null) {
			camera.destroy();
			// Waits for the process to end, so its fixed ports are free before a later startCamera
			// launches another.
			camera.waitFor();
			camera = null;
		}
	}

	/** A press of one of the camera's own buttons. */
	public static void pressCameraButton(String button) throws Exception {
		// This is the process's stdin; camera is null until startCamera runs. The camera reads one
		// button name per line.
		OutputStream in = camera.getOutputStream();
		in.write((button + "\n").getBytes(StandardCharsets.US_ASCII));
		in.flush();
	}

	public static boolean cameraPrinted(String line) {
		return cameraLines.contains(line);
	}

	public static long cameraPrintCount(String line) {
		// Counts repeats, for lines such as heartbeat that the camera prints every time one
		// arrives.
		return cameraLines.stream().filter(line::equals).count();
	}

	public static void joinWifi(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Both WifiManager's connection info and ConnectivityManager's Wi-Fi network are set to
		// connected, so the app sees the same network whichever service it asks.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The live view as the start screen opens it, with the recording permissions held and no firmware version known. */
	public static SonixVideoStreamActivity openLiveView() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so they are held while its create, start and
		// resume run.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// fw_version is static and so outlives a test; clearing it stops one test's value from
		// carrying into the next.
		GetVersion.fw_version = "";
		Intent intent = new Intent(app, SonixVideoStreamActivity.class).putExtra("HeartBeatTime", 300);
		// setup() runs create, start and resume. The controller is kept so closeLiveView can take
		// the activity down later.
		liveView = Robolectric.buildActivity(SonixVideoStreamActivity.class, intent).setup();
		return liveView.get();
	}

	/** The live view on the camera's Wi-Fi, once the stand-in's first picture is shown. */
	public static SonixVideoStreamActivity streamFromCamera() throws Exception {
		startCamera();
		joinWifi(CAMERA_SSID);
		SonixVideoStreamActivity live = openLiveView();
		runUntil(10000, () -> pictureShown(live));
		return live;
	}

	public static boolean pictureShown(SonixVideoStreamActivity live) {
		// The picture counts as shown once the single view holds any drawable at all.
		return live.dualView.getViewSingle().getDrawable() != null;
	}

	public static void closeLiveView() {
		if (liveView != null)
			liveView.pause().stop().destroy();
		liveView = null;
	}

	/** What the phone's Wi-Fi scan finds. */
	public static WifiManager scan(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Replaces any earlier scan results with this one-entry list.
		shadowOf(wifiManager).setScanResults(Collections.singletonList(result));
		return wifiManager;
	}

	/** Lets the app's main looper and its threads run for this long, in steps of 50 ms. */
	public static void run(long ms) throws InterruptedException {
		// Time is rounded up to whole 50 ms steps: run(120) makes three steps, 150 ms of looper
		// time and about 150 ms of real time. A value of 0 or less does nothing.
		for (long spent = 0; spent < ms; spent += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// idleFor only advances the looper's clock and runs the tasks that fall due; the sleep
			// gives real threads and the camera process the same time.
			Thread.sleep(50);
		}
	}

	public static void runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each step, so one that already holds returns without
		// running. For runUntil(100, c) with c never true: steps at spent 0 and 50, then the
		// assert fails at 100.
		for (long spent = 0; !condition.getAsBoolean(); spent += 50) {
			assertTrue("timed out", spent < ms);
			run(50);
		}
	}
}
