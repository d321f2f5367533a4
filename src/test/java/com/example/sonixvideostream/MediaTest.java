package com.example.sonixvideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.VelreRel.VideoActivity;
import com.android.codec.FFmpegRecoder;
import com.newbright.dashcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private static byte[] jpeg(int shade) throws Exception {
		// A 640x480 image with all three channels set to shade, so shade must be 0 to 255.
		// Different shades give different pictures.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(shade, shade, shade));
		g.fillRect(0, 0, 640, 480);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static File saveFile(String path, byte[] data) throws Exception {
		// The path is relative to external storage. Parent folders are made, and an existing file
		// is overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private static FileManagerActivity browse(String type) {
		OpenFileActivity open = Robolectric.setupActivity(OpenFileActivity.class);
		open.findViewById(type.equals("Picture") ? R.id.btn_picture : R.id.btn_video).performClick();
		Intent intent = shadowOf(open).getNextStartedActivity();
		assertEquals(type, intent.getStringExtra("Type"));
		// The file manager is built from the very intent that OpenFileActivity started.
		return Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return names;
	}

	private static void delete(ListView list, int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.del_btn).performClick();
	}

	/** The phone's media index, which the browser tells of each file it deletes. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Holds args[0] of each delete call, which the test expects to be the deleted file's path.
		 */
		final List<String> deleted = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String selection, String[] args) {
			deleted.add(args[0]);
			// Reports one row deleted.
			return 1;
		}
	}

	@Test
	public void browserListsFoldersFirstAndDeletes() throws Exception {
		MediaStoreProvider mediaStore = new MediaStoreProvider();
		// Registered under the media store's authority, so the browser's deletes reach this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
		File old = saveFile("RaceCam/Picture/20261216/b.jpg", jpeg(10));
		saveFile("RaceCam/Picture/20261216/a.jpg", jpeg(20));
		new File(Environment.getExternalStorageDirectory(), "RaceCam/Picture/20261216/Zfolder").mkdirs();

		FileManagerActivity browser = browse("Picture");
		ListView list = browser.findViewById(R.id.listView);
		TextView noFiles = browser.findViewById(R.id.lbl_no_files);
		// At the top level, only the one subfolder of Picture is listed.
		assertEquals(List.of("20261216"), rows(list));

		list.performItemClick(null, 0, 0);
		// ".." comes first, then folders, then files by name. Zfolder is listed before a.jpg, and
		// a.jpg before b.jpg even though b.jpg was saved first.
		assertEquals(List.of("..", "Zfolder", "a.jpg", "b.jpg"), rows(list));
		// The ".." row cannot be deleted.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.del_btn).getVisibility());
		delete(list, 3);
		assertFalse(old.exists());
		// The media index is told the canonical path of the removed file.
		assertEquals(List.of(old.getCanonicalPath()), mediaStore.deleted);
		assertEquals(List.of("..", "Zfolder", "a.jpg"), rows(list));

		list.performItemClick(null, 0, 0);
		assertEquals(List.of("20261216"), rows(list));
		assertEquals(View.INVISIBLE, noFiles.getVisibility());
		// Deletes the folder together with a.jpg and Zfolder. The empty list then shows the
		// no-files label.
		delete(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, noFiles.getVisibility());
	}

	private static String shownPath(ImageView view) {
		// Robolectric records the path a bitmap was decoded from, which tells which file is shown.
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	@Test
	public void aTappedPhotoIsShownAndNextFollows() throws Exception {
		File first = saveFile("RaceCam/Picture/20261217/2026-12-17-10-00-00.jpg", jpeg(10));
		File second = saveFile("RaceCam/Picture/20261217/2026-12-17-10-00-05.jpg", jpeg(200));
		new File(first.getParentFile(), "Album").mkdirs();
		FileManagerActivity browser = browse("Picture");
		ListView list = browser.findViewById(R.id.listView);
		list.performItemClick(null, 0, 0);
		// Inside the folder, row 0 is "..", row 1 is the Album folder, and row 2 is the first
		// photo.
		list.performItemClick(null, 2, 0);

		Intent intent = shadowOf(browser).getNextStartedActivity();
		ShowJpg photo = Robolectric.buildActivity(ShowJpg.class, intent).setup().get();
		ImageView view = photo.findViewById(R.id.jpg_view);
		assertEquals(first.getPath(), shownPath(view));
		photo.findViewById(R.id.btn_next).performClick();
		assertEquals(second.getPath(), shownPath(view));
		photo.findViewById(R.id.btn_next).performClick();
		// Next on the last photo leaves it shown, because ShowJpg ignores an index past the end.
		assertEquals(second.getPath(), shownPath(view));
		photo.findViewById(R.id.btn_previous).performClick();
		assertEquals(first.getPath(), shownPath(view));
	}

	/** The user's drag of the seek bar to a second. */
	private static void drag(SeekBar seek, int second) {
		// Calls the listener in the order a real drag does: start, progress with fromUser true,
		// then stop.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seek);
		listener.onProgressChanged(seek, second, true);
		listener.onStopTrackingTouch(seek);
	}

	@Test
	public void aRecordedVideoPlaysPausesAndSeeks() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "RaceCam/Video/20261217/clip.avi");
		video.getParentFile().mkdirs();
		FFmpegRecoder.initRecoder(video.getPath(), 640, 480, 25);
		// 60 frames at 25 per second last 2.4 s, and each frame has a different shade, from 0 up
		// to 236.
		for (int i = 0; i < 60; i++) {
			byte[] frame = jpeg(i * 4);
			FFmpegRecoder.recordData(frame, frame.length);
		}
		// The recorder is closed before the browser opens, so the file is complete.
		FFmpegRecoder.closeRecoder();

		FileManagerActivity browser = browse("Video");
		ListView list = browser.findViewById(R.id.listView);
		list.performItemClick(null, 0, 0);
		// Row 0 is "..", so row 1 is clip.avi.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(video.getPath(), intent.getStringExtra("playFile"));

		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		VideoActivity player = controller.get();
		TextView total = player.findViewById(R.id.total_time);
		TextView now = player.findViewById(R.id.now_time);
		ImageView preview = player.findViewById(R.id.preview);
		SeekBar seek = player.findViewById(R.id.seek);
		assertEquals("00:00:02", total.getText().toString());
		// 2.4 s is shown as whole seconds: "00:00:02" and a seek maximum of 2.
		assertEquals(2, seek.getMax());

		// Playback starts by itself. The test waits until a preview is shown and the clock reaches
		// 1 s.
		TestHost.runUntil(5000, () -> preview.getDrawable() != null && "00:00:01/".equals(now.getText().toString()));
		player.findViewById(R.id.play_btn).performClick();
		TestHost.run(300);
		String paused = now.getText().toString();
		TestHost.run(500);
		// After the pause, the clock stays still for 500 ms and the button shows the play icon.
		assertEquals(paused, now.getText().toString());
		assertEquals(R.drawable.play, shadowOf(player.findViewById(R.id.play_btn).getBackground()).getCreatedFromResId());

		drag(seek, 0);
		player.findViewById(R.id.play_btn).performClick();
		TestHost.runUntil(3000, () -> "00:00:00/".equals(now.getText().toString()));
		// From second 0, playback runs to the end, and the button returns to the play icon.
		TestHost.runUntil(5000, () -> R.drawable.play == shadowOf(player.findViewById(R.id.play_btn).getBackground()).getCreatedFromResId());
		// from the end, a drag back plays on from there
		drag(seek, 1);
		player.findViewById(R.id.play_btn).performClick();
		TestHost.run(300);
		// Within 300 ms, playback resumes at the second dragged to.
		assertEquals("00:00:01/", now.getText().toString());
		TestHost.runUntil(5000, () -> "00:00:02/".equals(now.getText().toString()));

		preview.performClick();
		// A tap on the preview shows the second layout with its own preview image.
		assertEquals(View.VISIBLE, player.findViewById(R.id.layout_2).getVisibility());
		assertNotNull(((ImageView) player.findViewById(R.id.preview_1)).getDrawable());
		// Ends the first player before a second one is built.
		controller.pause().stop().destroy();

		File notVideo = saveFile("RaceCam/Video/20261217/broken.avi", new byte[]{1, 2, 3});
		Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("playFile", notVideo.getPath())).setup();
		// A 3-byte file cannot be opened. The toast text keeps its trailing space, and the file is
		// not deleted.
		assertEquals("init fail ", ShadowToast.getTextOfLatestToast());
		assertTrue(notVideo.exists());
	}
}
