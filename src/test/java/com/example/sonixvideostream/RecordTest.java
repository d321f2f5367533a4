/*
 * Robolectric tests of snapshots and recording from the live view, through its buttons and through
 * the camera's own buttons. Each check reads the files saved under RaceCam/<Type>/<today as
 * yyyyMMdd> and tests their bytes: a JPEG start for pictures, and RIFF/AVI with counted frame
 * chunks for videos. tearDown closes the live view and stops the camera after every test.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	private static File[] saved(String type) {
		// Today's folder, as the app names it. listFiles gives null when the folder is absent, and
		// that becomes an empty array so length checks read 0.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File[] files = new File(Environment.getExternalStorageDirectory(), "RaceCam/" + type + "/" + today).listFiles();
		return files == null ? new File[0] : files;
	}

	/** A JPEG starts with FF D8; each frame of an AVI is a chunk named 00dc. */
	private static void assertPicture(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(data, 2));
	}

	private static int aviFrames(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so offsets in the string are byte offsets. "RIFF"
		// is at 0 and "AVI " at 8.
		String data = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(data.startsWith("RIFF") && data.startsWith("AVI ", 8));
		// A limit of -1 keeps trailing empty parts, so the part count less one is the number of
		// chunk names: "a00dcb00dc" splits into 3 parts, giving 2.
		return data.split("00dc", -1).length - 1;
	}

	private void assertSaveDialogShowsUntilSaved() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The save dialog must be up as soon as recording stops, and it must close within 5 s.
		assertTrue(dialog.isShowing());
		TestHost.runUntil(5000, () -> !dialog.isShowing());
	}

	@After
	public void tearDown() throws Exception {
		TestHost.closeLiveView();
		TestHost.stopCamera();
	}

	@Test
	public void snapshotSavesTheLastFrame() throws Exception {
		TestHost.joinWifi("HomeNetwork");
		TestHost.openLiveView().mImgBtnSnapshot.performClick();
		// Without a stream, a snapshot only gives a toast.
		assertEquals("Please connect device !!", ShadowToast.getTextOfLatestToast());
		TestHost.closeLiveView();

		SonixVideoStreamActivity live = TestHost.streamFromCamera();
		live.mImgBtnSnapshot.performClick();
		assertEquals(1, saved("Picture").length);
		assertTrue(saved("Picture")[0].getName().endsWith(".jpg"));
		assertPicture(saved("Picture")[0]);
	}

	@Test
	public void recordWritesAnAviOfTheFramesReceived() throws Exception {
		SonixVideoStreamActivity live = TestHost.streamFromCamera();
		live.mImgBtnVideo.performClick();
		TestHost.run(2000);
		live.mImgBtnVideo.performClick();
		assertSaveDialogShowsUntilSaved();

		assertEquals(1, saved("Video").length);
		assertTrue(saved("Video")[0].getName().endsWith(".avi"));
		// About 2 s of stream must give at least 20 frames, so at least 10 per second.
		assertTrue(aviFrames(saved("Video")[0]) >= 20);
	}

	@Test
	public void recordRefusesWithTooLittleSpace() throws Exception {
		SonixVideoStreamActivity live = TestHost.streamFromCamera();
		// a folder that does not exist reports no free space
		ShadowEnvironment.setExternalStorageDirectory(new File("/nonexistent/storage").toPath());
		live.mImgBtnVideo.performClick();
		assertEquals("There is not enough disk space to continue record!", ShadowToast.getTextOfLatestToast());
		// The recording flag stays false after the refusal.
		assertFalse(live.video);
	}

	@Test
	public void cameraButtonsSnapshotAndRecord() throws Exception {
		SonixVideoStreamActivity live = TestHost.streamFromCamera();
		TestHost.pressCameraButton("snapshot");
		TestHost.runUntil(5000, () -> saved("Picture").length == 1);
		assertPicture(saved("Picture")[0]);

		TestHost.pressCameraButton("record");
		// The camera's record button sets the recording flag, and stop clears it.
		TestHost.runUntil(5000, () -> live.video);
		TestHost.run(1000);
		TestHost.pressCameraButton("stop");
		TestHost.runUntil(5000, () -> !live.video);
		assertSaveDialogShowsUntilSaved();
		assertTrue(aviFrames(saved("Video")[0]) > 0);
	}
}
