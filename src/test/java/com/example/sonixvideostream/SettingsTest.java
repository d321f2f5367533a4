/*
 * Robolectric tests of the two settings screens. SetActivity reads the camera's settings record,
 * checks the form and sends it. APPSetActivity keeps app options in the "UserInfo" preferences.
 * Device replies either come from the TestHost camera or are posted straight to the activity's
 * handler as raw records, so each record layout can be checked field by field. tearDown stops the
 * camera after every test.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.newbright.dashcam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(android.app.Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static SetActivity openDeviceSettings() throws Exception {
		SetActivity settings = Robolectric.setupActivity(SetActivity.class);
		// The form is filled once the camera's reply has put an SSID in it.
		TestHost.runUntil(5000, () -> text(settings, R.id.ssid_name).length() > 0);
		return settings;
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stopCamera();
	}

	@Test
	public void deviceSettingsReadCheckAndSend() throws Exception {
		TestHost.startCamera();
		SetActivity settings = openDeviceSettings();
		assertEquals(TestHost.CAMERA_SSID, text(settings, R.id.ssid_name));
		assertEquals(TestHost.CAMERA_SSID, text(settings, R.id.ssid));
		assertEquals("6", text(settings, R.id.channel));
		assertEquals("10", text(settings, R.id.uart));
		assertEquals("400", text(settings, R.id.threshold0));
		assertEquals("50", text(settings, R.id.level3));
		assertTrue(((RadioButton) settings.findViewById(R.id.fiftyHz)).isChecked());

		for (int i = 0; i < 4; i++)
			settings.findViewById(R.id.text_dev_config).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutSetup4).getVisibility());
		assertEquals("0", text(settings, R.id.reserved1));

		// the MAC suffix shows the last characters of the camera's MAC after the SSID
		settings.findViewById(R.id.img_switch_mac).performClick();
		// Selection 2 adds the last 4 MAC characters, as "_3456" here and "macLength=4" below
		// show.
		settings.spinner_mac_length.setSelection(2);
		assertEquals(TestHost.CAMERA_SSID + "_3456", text(settings, R.id.ssid));

		type(settings, R.id.ssid_name, "");
		settings.findViewById(R.id.send).performClick();
		// An empty SSID is refused before anything is sent.
		assertEquals("Please enter SSID !! ", ShadowToast.getTextOfLatestToast());
		type(settings, R.id.ssid_name, "RACECAM_NEW");
		type(settings, R.id.wifipwd, "abc");
		settings.findViewById(R.id.send).performClick();
		// A 3-character key is refused. Only lengths 0, 5 and 13 are accepted.
		assertEquals("WiFi Key length is invalid. (Support: 0, 5, 13)", ShadowToast.getTextOfLatestToast());

		type(settings, R.id.wifipwd, "abcde");
		type(settings, R.id.channel, "11");
		settings.findViewById(R.id.send).performClick();
		// A valid form is sent, and the screen finishes once the camera confirms.
		TestHost.runUntil(5000, settings::isFinishing);
		assertEquals("Config OK & Please reconnect wifi...", ShadowToast.getTextOfLatestToast());
		// The camera's printed lines are the failure message, so a mismatch shows what was kept.
		assertTrue(TestHost.cameraLines.toString(), TestHost.cameraPrinted("settings kept: ssid=RACECAM_NEW channel=11 macSuffix=true"
				+ " channelSwitch=false hz=50 levels=30,40,50 threshold0=400 threshold1=2 uart=10 macLength=4 flyControl=1 wifiKey=abcde"));

		// Reopening reads back what the camera kept.
		SetActivity again = openDeviceSettings();
		assertEquals("RACECAM_NEW", text(again, R.id.ssid_name));
		assertEquals("11", text(again, R.id.channel));
		assertEquals("abcde", text(again, R.id.wifipwd));
		type(again, R.id.channel, "99");
		again.findViewById(R.id.send).performClick();
		// Channel 99 makes the camera refuse, and the screen stays open.
		TestHost.runUntil(5000, () -> "Config fail !!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	private static void reply(SetActivity settings, byte[] record) {
		// Posts a device-settings message carrying the record as "DeviceData". Idling the main
		// looper runs the handler before the assertions.
		Message message = settings.msetHandler.obtainMessage(settings.MSG_TYPE_DEVICE_SET);
		message.getData().putByteArray("DeviceData", record);
		message.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shortAndMiddleRepliesAreReadAtTheirOwnPlaces() throws Exception {
		SetActivity settings = Robolectric.setupActivity(SetActivity.class);
		// before a reply holds the MAC, the MAC suffix adds nothing
		settings.findViewById(R.id.img_switch_mac).performClick();
		settings.spinner_mac_length.setSelection(2);
		// The SSID field stays empty.
		assertEquals("", text(settings, R.id.ssid));

		// the short record has no SSID length: the SSID ends at its first zero, and the channel follows it
		byte[] record = new byte[64];
		record[0] = 32;
		// The SSID starts at byte 1. The zeros after it end it.
		System.arraycopy("SHORTCAM".getBytes(), 0, record, 1, 8);
		byte[] fields = {9, 1, 31, 41, 51, (byte) 244, 1, 3, 0, 20, 0};
		// Starting at byte 33: channel 9, then 1, then levels 31, 41 and 51 at bytes 35 to 37.
		// Bytes 38 and 39 give threshold0 little endian, 244 + 1 * 256 = 500. The later bytes give
		// 3 and 20.
		System.arraycopy(fields, 0, record, 33, fields.length);
		reply(settings, record);
		assertEquals("SHORTCAM", text(settings, R.id.ssid_name));
		assertEquals("9", text(settings, R.id.channel));
		assertEquals("31", text(settings, R.id.level1));
		assertEquals("51", text(settings, R.id.level3));
		assertEquals("500", text(settings, R.id.threshold0));
		assertEquals("3", text(settings, R.id.threshold1));
		assertEquals("20", text(settings, R.id.uart));
		assertTrue(((RadioButton) settings.findViewById(R.id.fiftyHz)).isChecked());

		// an 80-byte record holds no Wi-Fi key, and the one shown stays
		SetActivity middle = Robolectric.setupActivity(SetActivity.class);
		type(middle, R.id.wifipwd, "abcde");
		record = new byte[80];
		record[0] = 32;
		System.arraycopy("MIDCAM".getBytes(), 0, record, 1, 6);
		record[33] = 6;
		record[34] = 11;
		record[52] = 7;
		// In the 80-byte record, the channel is read from byte 34 and reserved1 from byte 52.
		reply(middle, record);
		assertEquals("MIDCAM", text(middle, R.id.ssid_name));
		assertEquals("11", text(middle, R.id.channel));
		assertEquals("7", text(middle, R.id.reserved1));
		// The key typed before the reply is kept.
		assertEquals("abcde", text(middle, R.id.wifipwd));
		// with no camera, the settings request ends and frees its port
		TestHost.runUntil(5000, () -> "Config Timeout !!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void appSettingsAreKeptOnlyWhenSent() {
		SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		APPSetActivity settings = Robolectric.setupActivity(APPSetActivity.class);
		assertEquals("Wi-Fi connection (Dash Cam)", text(settings, R.id.wificonnection));
		type(settings, R.id.appssid, "RACECAM_APP");
		((RadioButton) settings.findViewById(R.id.automatic)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.real)).setChecked(true);
		type(settings, R.id.waittime, "3000");
		type(settings, R.id.appsetkey, "KEY1");
		type(settings, R.id.sendCMDtime, "");
		settings.findViewById(R.id.send).performClick();
		assertEquals("Please enter Send CMD time !! ", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		// The refused send writes nothing, so the key still reads its default.
		assertEquals("0", info.getString("APPSetKey", "0"));

		type(settings, R.id.sendCMDtime, "80");
		settings.findViewById(R.id.send).performClick();
		// With every field filled, the send keeps the values and finishes the screen.
		assertTrue(settings.isFinishing());

		APPSetActivity again = Robolectric.setupActivity(APPSetActivity.class);
		assertEquals("RACECAM_APP", text(again, R.id.appssid));
		assertTrue(((RadioButton) again.findViewById(R.id.automatic)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.real)).isChecked());
		assertEquals("80", text(again, R.id.sendCMDtime));
		assertEquals("3000", text(again, R.id.waittime));
		// Every field is read back from the preferences.
		assertEquals("KEY1", text(again, R.id.appsetkey));

		type(again, R.id.appssid, "OTHER");
		again.findViewById(R.id.del).performClick();
		assertTrue(again.isFinishing());
		// Delete finishes the screen without keeping the edited SSID.
		assertEquals("RACECAM_APP", info.getString("SSID", ""));
	}
}
