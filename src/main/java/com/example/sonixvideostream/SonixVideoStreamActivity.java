/*
 * Shows a live JPEG stream from a Wi-Fi camera device, sends direction and custom commands to it
 * over UDP, and saves snapshots and recordings to external storage. onCreate reads settings and
 * wires the views, and onResume either joins the device network or starts the stream threads,
 * which first fetch the firmware version. Worker threads report back only through messages to
 * mHandler on the main thread; frames go into FrameQueue, and the loop in runVideoThread drains it
 * at a paced rate and draws each frame. takeFrame keeps the last frame for snapshots and, while
 * recording, feeds VideoRecordThread. A read failure tears the stream down and starts
 * reconnectRunnable, and setFPSRunnable closes the screen after eight silent seconds.
 */
package com.example.sonixvideostream;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.codec.FFmpegRecoder;
import com.component.DualView;
import com.newbright.dashcam.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class SonixVideoStreamActivity extends Activity implements EasyPermissions.PermissionCallbacks {
	public SonixVideoStreamActivity() {
	}

	public static final int 	RECORD_LENGTH	= 8;
	boolean isConnect;
	File directory;
	Bundle bundle;

	/**
	 * Codes that arrive in the ErrorCode or Status extra of handler messages and pick a branch in
	 * mHandler.
	 */
	public static final int 	ERRCODE_OK				= 0;
	public static final int 	ERRCODE_CONNECT_FAIL	= 1;
	public static final int 	ERRCODE_SEND_FAIL		= 2;
	public static final int 	ERRCODE_GET_FAIL		= 6;
	public static final int 	ERRCODE_GET_MESSAGE		= 4;
	public static final int 	ERRCODE_CMD_SEND_FINISH = 16;
	public static final int 	ERRCODE_SEND_AUDIO_OK   = 7;
	public static final int 	ERRCODE_TYPE_7300       = 10;
	public static final int 	ERRCODE_TYPE_7312       = 12;
	public static final int 	ERRCODE_SOCKET_FAIL     = 15;
	public static final int 	ERRCODE_CONFIG_TIMEOUT  = 16;
	/**
	 * Values of the CtrlType extra of a MSG_TYPE_CTRL message: one takes a snapshot, one starts a
	 * recording and one ends it, each run on the main thread.
	 */
	public static final int 	CTRL_TYPE_SNAPSHOT      = 0x65;
	public static final int 	CTRL_TYPE_RECORD        = 0x66;
	public static final int 	CTRL_TYPE_END_RECORD    = 0x67;
	/**
	 * The six custom command buttons send 0x70 plus their index. That is the same range as these
	 * constants, but the touch listener computes the byte rather than reading them.
	 */
	public static final int 	SNXAPP_CMD_CUSTOMER0	= 0x70;
	public static final int 	SNXAPP_CMD_CUSTOMER1	= 0x71;
	public static final int 	SNXAPP_CMD_CUSTOMER2	= 0x72;
	public static final int 	SNXAPP_CMD_CUSTOMER3	= 0x73;
	public static final int 	SNXAPP_CMD_CUSTOMER4	= 0x74;
	public static final int 	SNXAPP_CMD_CUSTOMER5	= 0x75;

	private static final int 	PERMISSION_ALL			= 125;
	private SharedPreferences gl_pref;
	private ProgressDialog recordSaveDialog;

	ImageView jpgView;
	ImageView mImgBtnVideo;
	ImageView mImgBtnSnapshot;
	ImageView mImgBtnDual;
	ImageView mImgBtnPlay;
	ImageView mImgBtnConnect;
	ImageView mImgBtnRecord;
	ImageView mImgBtnSet;
	ImageView mImgWifi;
	ImageView mImgWifi1;
	ImageView mImgBtnReturn;
	ImageView mSendCommand;
	/**
	 * In onCreate each view's id is replaced by its index 0..5, so the touch listener can turn the
	 * id into a command byte.
	 */
	ImageView[] mImgBtnSendCommand = new ImageView[6];
	int[] SendCommandID = {R.id.command1,R.id.command2,R.id.command3,R.id.command4,R.id.command5,R.id.command6};
	private WifiManager mWifiManager;
	WifiAdmin wifi;
	/**
	 * Main-thread handler that every worker thread posts to. It is created in CreateMessageHandler
	 * before anything can post to it.
	 */
	Handler mHandler = null;
	Handler mHandler2 = null;
	int show = 0;
	int save = 0;
	/**
	 * Values of Message.what handled in CreateMessageHandler.
	 */
	public final int MSG_TYPE_ERROR_CODE = 0x04;
	public final int MSG_TYPE_JPEG_BUFFER = 0x07;
	public final int MSG_TYPE_SHOW_STATUS = 0x05;
	public final int MSG_TYPE_SHOW_JPEG = 0x0F;
	public final int MSG_TYPE_Q_TABLE = 0x06;
	public final int MSG_TYPE_DEVICE_KEY = 0x12;
	final int MSG_TYPE_STATUS_CODE = 0x65;
	final int MSG_TYPE_STATUS_SUCCESS = 0x3E9;
	final int MSG_TYPE_STATUS_FAIL = 0x3EA;
	public final int MSG_TYPE_CTRL = 0x14;
	boolean playVideo = false;
	String recordPath;
	String appKeyString;
	UDPListenThread mUDPListenThread = null;
	UDPRecvThread mUDPRecvThread = null;
	UDPCMDListenThread mUDPCMDListenThread = null;
	int connect = 0;
	/**
	 * Copy of the last frame taken from FrameQueue, written unchanged to a .jpg by snapshot. It is
	 * null until the first frame is taken, and snapshot then refuses.
	 */
	byte[] tmpBuffer = null;
	/**
	 * In non-real record mode this holds the latest frame without its two trailing bytes, and
	 * VideoRecordThread writes it again on every tick.
	 */
	byte[] videoBuffer = null;
	int CF = 0;
	int QTable = 0;
	boolean wifiConnect = false;
	WiFiReceiver gl_WiFiReceiver = null;
	private PowerManager.WakeLock mWakeLock;
	int i=0;
	FFmpegRecoder ffmpeg = new FFmpegRecoder();
	boolean video =  false;
	int item = 0;
	int tmpQ = 0;
	UDPSendThread mUDPSendBroadcastThread = null;
	boolean isFirstFrame = true;
	long start_time;
	long now_time;
	long show_time;
	/**
	 * Milliseconds by which the previous recording tick ran past recordTimeGap. The next tick
	 * shortens its sleep by this amount.
	 */
	int currentOverTime = 0;
	/**
	 * Integer division gives 33 ms, the target gap between recorder writes, about 30 writes per
	 * second.
	 */
	int recordTimeGap = 1000 / 30;
	public final int SET_FRAME_RATE = 25;
	String sssid;
	String schannel;
	boolean bdisplay = true;
	boolean bconnect = false;
	boolean bheartbeat = true;
	boolean click =  false;
	boolean record = false;
	boolean haveQueue = true;
	RecordThread mRecordThread = null;
	byte[] startRecord_cmd = {0x42,0x63,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	byte[] stopRecord_cmd = {0x42,0x64,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	byte[] SNC7312_cmd = {0x44, 0x53, 0x4E, 0x43, 0x37, 0x33, 0x31, 0x32};
	boolean is_SNC7312 = false;
	int sendCMD = 0;
	UDPSendThread mUDPSendThread = null;
	HeartbeatThread mHeartbeatThread = null;
	/**
	 * Selects how onResume and a status-success message start the stream: 0 sends SNC7312_cmd, 1
	 * starts the listener with type false, and 2 with type true. It starts at 2.
	 */
	int icType = 2;
	byte[] startbuffer = {0x42,0x76};
	byte[] endbuffer = {0x42,0x77};
	/**
	 * Consecutive failed checks in reconnectRunnable. Each arriving frame resets it, and reaching
	 * reconnect_times ends the activity.
	 */
	int iRetryCount = 0;
	/**
	 * Consecutive ERRCODE_GET_FAIL errors while no frame has arrived since creation. Five of them
	 * close the screen with "Device in use".
	 */
	int getFirstFrameTimeoutCount = 0;
	/**
	 * Set true by the first arriving frame and cleared in onDestroy. While it is false, read
	 * failures count toward the "Device in use" exit.
	 */
	boolean firstDevice = false;
	/**
	 * True between onStart and onStop. It ends the video loop and stops takeFrameRunnable and
	 * reconnectRunnable from doing work.
	 */
	boolean isRunning = false;
	/**
	 * Bounded at 10000 entries. The main-thread handler adds frames, and the video loop drops
	 * frames beyond queueSize so the queue stays short.
	 */
	BlockingQueue<byte[]> FrameQueue = new ArrayBlockingQueue<>(10000);
	/**
	 * Filled by takeFrame in real record mode and drained by VideoRecordThread. startRecord clears
	 * it so frames from an earlier recording are not written.
	 */
	BlockingQueue<byte[]> RecordQueue = new ArrayBlockingQueue<>(10000);
	/**
	 * Replaced in onCreate by the HeartBeatTime extra of the launching intent and passed to each
	 * new HeartbeatThread.
	 */
	int heartBeatTime = 30000;
	/**
	 * Queue depth above which the video loop drops one frame before showing the next.
	 */
	int queueSize = 16;
	boolean isDualMode = false;
	final int DUAL_VIEW_ID = 1235;
	DualView dualView;
	TextView text;
	TextView Qtable;
	/**
	 * Stored as RecordMethod; isRealMode is its inverse.
	 */
	boolean recordmethod = false;
	/**
	 * Holds the stored APPSetKey as raw bytes; any byte left unfilled stays 0.
	 */
	byte[] tmpKey = {0,0,0,0,0,0,0,0};
	/**
	 * When true, every frame taken while recording goes through RecordQueue. When false, only the
	 * newest frame is kept and written repeatedly.
	 */
	boolean isRealMode = true;

	/**
	 * Set after reconnectRunnable's first rescan. While true, StartUDPListenThread starts the
	 * stream thread even when an app key is stored.
	 */
	boolean reconnect = false;
	public boolean b_up;
	public boolean b_left;
	public boolean b_down;
	public boolean b_right;

	/**
	 * Second byte of a two-byte control packet whose first byte is 0x42, sent by SendControlCmd. A
	 * diagonal is chosen when two adjacent arrows are held.
	 */
	public final byte cmd_up = 116;
	public final byte cmd_down = 117;
	public final byte cmd_left = 114;
	public final byte cmd_right = 115;

	public final byte cmd_up_left = 112;
	public final byte cmd_up_right = 113;
	public final byte cmd_down_left = 120;
	public final byte cmd_down_right = 121;


	/**
	 * Compared with getSDCardFreeSize, which is in whole MB. At 30 MB or less, recording and
	 * snapshots are refused or stopped.
	 */
	public final float SD_FREE_SPACE_THRESHOLD = 30; // MB
	/**
	 * Time recording started. stopRecord uses it so the recorder is closed no sooner than 2 s
	 * after the start.
	 */
	private long gl_startRecordTime = 0;

	public String str_video_record_path;
	public String DEFAULT_SSID = "RaceCam";
	boolean is_SSID = false;
	/**
	 * Recomputed in StartUDPListenThread as 60000 / wait_time, so a WaitTime of 10000 gives 6
	 * retries. A stored WaitTime of 0 would make that division throw ArithmeticException.
	 */
	private int reconnect_times = 5;
	public ImageView img_up;
	public ImageView img_left;
	public ImageView img_down;
	public ImageView img_right;
	public ImageView img_frame;
	public final int MSG_TYPE_DEVICE_SET = 0x1B58;
	/**
	 * Request sent while the firmware version is unknown. The device's reply is parsed in the
	 * MSG_TYPE_DEVICE_SET case.
	 */
	byte[] getsetbuffer = {0x42, 0x02};
	/**
	 * True while a direction or custom command button is held down.
	 */
	public static boolean isTouch;
	UDPCMDListenThread version_cmd = null;
	private int wait_time;
	private SharedPreferences Info;
	public Handler handler;

	private String wifiKeyString;

	/**
	 * Both permissions are needed before recording or taking a snapshot. Without them the buttons
	 * only ask again.
	 */
	private String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sonix_video_stream);

		gl_pref = getSharedPreferences("UserInfo",MODE_PRIVATE);

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on if it is off, because the device is reached only over Wi-Fi.
		if(!mWifiManager.isWifiEnabled()){
			mWifiManager.setWifiEnabled(true);
		}

		// The launching intent must carry extras, or getExtras returns null and this line throws.
		// A missing HeartBeatTime key yields 0.
		heartBeatTime = getIntent().getExtras().getInt("HeartBeatTime");

		wifiKeyString = gl_pref.getString("WiFiKey","");

		text = (TextView) findViewById(R.id.common_title_FPS_text);
		text.setText("");
		Qtable = (TextView) findViewById(R.id.common_title_QTable_text);
		Qtable.setText("");
		mImgBtnVideo = (ImageView) findViewById(R.id.video);
		mImgBtnVideo.setOnClickListener(imgBtnVideoClickListener);
		mImgBtnSnapshot = (ImageView) findViewById(R.id.snapshot);
		mImgBtnSnapshot.setOnClickListener(imgBtnSnapshotClickListener);
		mImgBtnPlay = (ImageView) findViewById(R.id.play);
		mImgBtnPlay.setOnClickListener(imgBtnPlayVideoClickListener);
		mImgWifi = (ImageView) findViewById(R.id.wifi);

		mImgBtnReturn = (ImageView) findViewById(R.id.back);
		mImgBtnReturn.setOnClickListener(imgBtnReturnClickListener);
		mImgBtnDual = (ImageView) findViewById(R.id.dual);
		mImgBtnDual.setOnClickListener(imgBtnDualClickListener);
		// This loop uses the field i as its counter. After setId(i), the touch listener reads back
		// 0..5 rather than the layout ids.
		for(i=0;i<6;i++)
		{
			mImgBtnSendCommand[i] = (ImageView)findViewById(SendCommandID[i]);
			mImgBtnSendCommand[i].setId(i);
			mImgBtnSendCommand[i].setOnTouchListener(imgBtnSendCommandTouchListener);
		}
		jpgView = (ImageView) findViewById(R.id.live_video);

		// The handler must exist before onResume starts any thread that posts to it.
		CreateMessageHandler();

		Info = getSharedPreferences("UserInfo",MODE_PRIVATE);
		sssid = Info.getString("SSID","SNC7300-AP-SA2");
		schannel = Info.getString("Channel","6");
		bdisplay = Info.getBoolean("Display",true);
		bconnect = Info.getBoolean("Connect",false);
		bheartbeat = Info.getBoolean("HeartBeat",true);
		sendCMD = Info.getInt("sendCMD",50);
		haveQueue = Info.getBoolean("Queue",true);
		recordmethod = Info.getBoolean("RecordMethod",true);
		isRealMode = !recordmethod;
		appKeyString = Info.getString("APPSetKey","0");
		wait_time = Info.getInt("WaitTime",10000);
		// "0" means no app key. The key's bytes are copied into the 8-byte tmpKey, so a key longer
		// than eight bytes makes arraycopy throw.
		if (!appKeyString.equals("0")) {
			byte[] tmp = appKeyString.getBytes();
			System.arraycopy(tmp, 0, tmpKey, 0, tmp.length);
		}

		dualView = (DualView) findViewById(R.id.dual_video);
		dualView.setDualView(isDualMode);
		DisplayMetrics metric = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metric);
		// isDualMode is still false here, so the single view gets a 16:9 size. A 1080 px wide
		// screen gives 1080 x 607, because (1080*9)/16 rounds down.
		if (isDualMode) {
			dualView.setImageSize(metric.widthPixels / 2, (metric.widthPixels / 2) / 4 * 3);
		} else {
			dualView.setImageSize(metric.widthPixels, (metric.widthPixels * 9) / 16);
		}

		// With auto-connect on, the saved SSID becomes the target unless it is empty. Otherwise
		// the SSID of the current connection is used, with its surrounding quotes removed.
		if (bconnect) {
			if (!sssid.equals("")) {
				DEFAULT_SSID = sssid;
			}
		} else {
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String Ssid = wifiInfo.getSSID();
			if (Ssid != "") {
				String firstChar=Ssid.substring(0,1);
				if (firstChar.equals("\"")) {
					DEFAULT_SSID = Ssid.substring(1,Ssid.length()-1);
				} else {
					DEFAULT_SSID = Ssid;
				}

			}
		}
		Log.e("KESTREL","SSID=========:)=" + DEFAULT_SSID);
		b_up = false;
		b_left = false;
		b_down = false;
		b_right = false;
		img_up = (ImageView) findViewById(R.id.img_up);
		img_left = (ImageView) findViewById(R.id.img_left);
		img_down = (ImageView) findViewById(R.id.img_down);
		img_right = (ImageView) findViewById(R.id.img_right);
		img_up.setOnTouchListener(touch);
		img_left.setOnTouchListener(touch);
		img_down.setOnTouchListener(touch);
		img_right.setOnTouchListener(touch);
		img_frame = (ImageView) findViewById(R.id.img_frame);

		mImgBtnVideo.setOnTouchListener(touch_btn);
		mImgBtnSnapshot.setOnTouchListener(touch_btn);
		mImgBtnDual.setOnTouchListener(touch_btn);
		mImgBtnPlay.setOnTouchListener(touch_btn);

		// Tapping the frame in dual mode leaves dual mode through the dual button, whose click
		// still runs while hidden. In single mode the tap shows the arrows for another 5 s.
		img_frame.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isDualMode)
					mImgBtnDual.performClick();
				else
					start_hide_control_after_5s();
			}
		});
		// Created before start_hide_control_after_5s, which posts to it.
		handler = new Handler();
		start_hide_control_after_5s();

		disconnect_count = 0;
		permissionTask();
	}

	/**
	 * The annotation makes EasyPermissions call this again after the request is granted. A request
	 * is made only while a permission is missing.
	 */
	@AfterPermissionGranted(PERMISSION_ALL)
	public void permissionTask() {
		if (!EasyPermissions.hasPermissions(this, perms)) {
			EasyPermissions.requestPermissions(this, getString(R.string.need_permission), PERMISSION_ALL, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}

	public void show_no_permission_dialog()
	{
		EasyPermissions.requestPermissions(this, getString(R.string.need_permission), PERMISSION_ALL, perms);
	}
	/**
	 * While a send thread exists, this stops it and sends nothing. The ERRCODE_CMD_SEND_FINISH
	 * handler then clears the thread and calls this again while an arrow is held, so holding an
	 * arrow repeats the command. Diagonals are checked before single directions.
	 */
	public void touch_down()
	{
		if(mUDPSendThread != null)
        {
          mUDPSendThread.setRunning(false);
          return;
        }
        // Commands are sent only while the current SSID has the device prefix.
        if(tony_is_connect() == false)
        {
            return;
        }
		isTouch = true;
		if(b_up && b_left)
		{
			SendControlCmd(cmd_up_left);
		}
		else if(b_up && b_right)
		{
			SendControlCmd(cmd_up_right);
		}
		else if(b_down && b_left)
		{
			SendControlCmd(cmd_down_left);
		}
		else if(b_down && b_right)
		{
			SendControlCmd(cmd_down_right);
		}
		else if(b_up)
		{
			SendControlCmd(cmd_up);
		}
		else if(b_left)
		{
			SendControlCmd(cmd_left);
		}
		else if(b_down)
		{
			SendControlCmd(cmd_down);
		}
		else if(b_right)
		{
			SendControlCmd(cmd_right);
		}
	}
	/**
	 * Only asks the send thread to stop. The ERRCODE_CMD_SEND_FINISH handler clears the reference
	 * once it reports back.
	 */
	public void touch_up()
	{
		isTouch = false;
		if(mUDPSendThread != null)
		{
			mUDPSendThread.setRunning(false);
		}
	}

	/**
	 * Upper-cases the current SSID and checks whether it starts with the fixed prefix, with or
	 * without the leading quote Android adds. Unlike isConnectToDevice, it ignores DEFAULT_SSID.
	 */
	public boolean tony_is_connect()
	{
		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String Ssid = wifiInfo.getSSID();
		if(Ssid != null && (Ssid.toUpperCase().startsWith("\"RACECAM") || Ssid.toUpperCase().startsWith("RACECAM")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true so the view keeps receiving events and the release of each arrow is seen.
	 */
	public View.OnTouchListener touch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			final int action = event.getAction();
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
				// A held arrow cancels auto-hide. The hide timer restarts once the command thread
				// finishes with no arrow held.
				handler.removeCallbacks(runnable_hide_control);
				if (v == img_up) {
					// Pressing an arrow while its opposite is held releases the opposite arrow and
					// stops sending, and the new arrow stays unselected. For example, pressing up
					// while down is held clears down only.
					if(b_down)
					{
						b_down = false;
						img_down.setImageResource(R.drawable.down_normal);
						touch_up();
						break;
					}
					b_up = true;
					img_up.setImageResource(R.drawable.up_select);
				}
				else if(v == img_left) {
					if(b_right)
					{
						b_right = false;
						img_right.setImageResource(R.drawable.right_normal);
						touch_up();
						break;
					}
					b_left = true;
					img_left.setImageResource(R.drawable.left_select);
				}
				else if(v == img_down) {
					if(b_up)
					{
						b_up = false;
						img_up.setImageResource(R.drawable.up_normal);
						touch_up();
						break;
					}
					b_down = true;
					img_down.setImageResource(R.drawable.down_select);
				}
				else if(v == img_right){
					if(b_left)
					{
						b_left = false;
						img_left.setImageResource(R.drawable.left_normal);
						touch_up();
						break;
					}
					b_right = true;
					img_right.setImageResource(R.drawable.right_select);
				}
				touch_down();
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			// A release clears only that arrow's flag, so the other arrow of a diagonal stays held
			// for the next repeat.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (v == img_up) {
					b_up = false;
					img_up.setImageResource(R.drawable.up_normal);
				}
				else if(v == img_left) {
					b_left = false;
					img_left.setImageResource(R.drawable.left_normal);
				}
				else if(v == img_down) {
					b_down = false;
					img_down.setImageResource(R.drawable.down_normal);
				}
				else if(v == img_right){
					b_right = false;
					img_right.setImageResource(R.drawable.right_normal);
				}
				touch_up();
				break;
			}
			return true;
		}
	};

	/**
	 * Darkens the button image while it is pressed. It returns false so the click listener still
	 * fires.
	 */
	public View.OnTouchListener touch_btn = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView img;
			img = (ImageView) v;
			final int action = event.getAction();

			switch(action)
			{
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					img.getDrawable().clearColorFilter();
					break;
				case MotionEvent.ACTION_DOWN:
					img.getDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
					break;
			}
		return false;
		}
	};

	/**
	 * The pending hide is removed first, so only one 5 s timer is active and each call restarts
	 * the count.
	 */
	public void start_hide_control_after_5s()
	{
		handler.removeCallbacks(runnable_hide_control);

		img_up.setVisibility(View.VISIBLE);
		img_left.setVisibility(View.VISIBLE);
		img_right.setVisibility(View.VISIBLE);
		img_down.setVisibility(View.VISIBLE);

		handler.postDelayed(runnable_hide_control, 5000);
	}
	public Runnable runnable_hide_control = new Runnable()
	{
		public void run()
		{
			img_up.setVisibility(View.INVISIBLE);
			img_left.setVisibility(View.INVISIBLE);
			img_right.setVisibility(View.INVISIBLE);
			img_down.setVisibility(View.INVISIBLE);

		}
	};

	@Override
	public synchronized void onStart() {
		super.onStart();
		acquireWakeLock();
		isRunning = true;
	}

	@Override
	protected void onDestroy() {
		firstDevice = false;
		super.onDestroy();
	}

	/**
	 * Clearing mVideoThread lets the next runVideoThread call create a new loop. The old loop ends
	 * once it sees isRunning false.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
		isRunning = false;
		mVideoThread = null;
		mHandler.removeCallbacks(takeFrameRunnable);
		mHandler.removeCallbacks(reconnectRunnable);

		if(mUDPSendThread!=null) {
			mUDPSendThread.setRunning(false);
		}
	}

	/**
	 * A new Wi-Fi receiver is made on every resume and closed in onPause. With auto-connect on,
	 * the stream is restarted by joining the network. If the device is already connected, the
	 * stream starts by icType together with heartbeat 0x41.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		disconnect_count = 0;
		gl_WiFiReceiver= new WiFiReceiver(SonixVideoStreamActivity.this, mHandler);
		if(bconnect) {
			StopListenThread();
			isFirstFrame = true;
			mImgWifi.setImageResource(R.drawable.wifi0);
			ConnectToDev();
		} else if (is_connect()){
			if(icType == 0) {
				SendCmd(SNC7312_cmd);
			}
			else if(icType == 1) {
				StartUDPListenThread(false);
			}
			else if(icType == 2) {
				StartUDPListenThread(true);
			}
			SendHeartBeat(0x41);
		} else {
			Toast.makeText(getApplicationContext(), "Please connect device!!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public synchronized void onPause() {
		// A version request still waited for ends here, so its port is free again; onResume asks anew.
		if (gl_bWaitVersion) {
			mUDPCMDListenThread.setRunning(false);
			WaitForThreadStop(mUDPCMDListenThread);
			gl_bWaitVersion = false;
		}
		// A command thread carrying endbuffer is started on each pause, unless an earlier one is
		// still alive.
		if ((mUDPCMDListenThread == null) || (mUDPCMDListenThread.isAlive() != true))
		{
			mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
			mUDPCMDListenThread.setSending(true, true, endbuffer);
			mUDPCMDListenThread.setRunning(true);
			mUDPCMDListenThread.start();

		}
		// Both branches stop the stream threads. Returning from playback also clears playVideo.
		if(playVideo==false)
		{
			StopListenThread();
		}
		else
		{
			playVideo = false;
			StopListenThread();
		}

		// A recording in progress is closed here and announced to the media scanner, without the
		// save dialog that stopRecord shows.
		if(video)
		{
			if(mHandler !=null ){
				mHandler.removeCallbacks(VideoRecordThread);
			}
			mImgBtnVideo.setImageResource(R.drawable.btn_video_record_on);
			
			ffmpeg.closeRecoder();
			scanOneFile(SonixVideoStreamActivity.this, str_video_record_path);
		}

		video = false;
		record = false;
		if(mRecordThread != null)
		{
			mRecordThread.setRunning(false);
			WaitForThreadStop(mRecordThread);
			mRecordThread = null;
		}

		if(gl_WiFiReceiver != null)
		{
			gl_WiFiReceiver.close();
			gl_WiFiReceiver = null;
		}
		// The heartbeat thread is stopped and the reference dropped, so SendHeartBeat can start a
		// fresh one on resume.
		if(mHeartbeatThread != null)
		{
			mHeartbeatThread.setRunning(false);
			mHeartbeatThread = null;
		}
		mHandler.removeCallbacks(rConnectDevice);
		mHandler.removeCallbacks(rWaitVersion);
		super.onPause();
	}

	/**
	 * FULL_WAKE_LOCK keeps the screen on while streaming. The null check keeps a single lock, and
	 * releaseWakeLock clears it in onStop.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Returns false when there is no active network or it is not yet connected.
	 */
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	/**
	 * Sets wifiConnect when the check passes and never clears it.
	 */
	private boolean is_connect() {

		boolean connect_info = isConnectToDevice(DEFAULT_SSID);

		if(connect_info) {
			wifiConnect = true;
		}
		return connect_info;
	}

	/**
	 * Strips the surrounding quotes and tests whether the SSID contains the given name. For
	 * example, "\"Cam-01\"" with name "Cam" matches. A null or empty SSID gives false.
	 */
	private boolean isConnectToDevice(String ssid)
	{
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String Ssid = wifiInfo.getSSID();

		if (Ssid != null && !Ssid.equals(""))
		{
			String firstChar=Ssid.substring(0,1);
			if (firstChar.equals("\"")) {
				Ssid = Ssid.substring(1,Ssid.length()-1);
			}
			if (Ssid.contains(ssid))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Adds a network for the first scan result whose SSID contains DEFAULT_SSID: open (type 0)
	 * when no Wi-Fi key is stored, keyed (type 1) otherwise. It then waits 500 ms on the calling
	 * thread and reports whether the current connection matches. is_SSID stays true once set.
	 */
	public boolean ConnectToDevice() {
		List<ScanResult> configs = mWifiManager.getScanResults();
		for (ScanResult config : configs) {
			if (config.SSID.contains(DEFAULT_SSID)) {
				wifi = new WifiAdmin(getApplicationContext());
				if (wifiKeyString.equals("")) {
					wifi.addNetwork(wifi.CreateWifiInfo(config.SSID, "", 0));
				} else {
					wifi.addNetwork(wifi.CreateWifiInfo(config.SSID, wifiKeyString, 1));
				}
				is_SSID = true;
				break;
			}
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(is_SSID)
		{
			if(is_connect()) {
				return true;
			}
			else
				return false;
		}
		else
		{
			Toast.makeText(getApplicationContext(), DEFAULT_SSID + " not found !!", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Only one heartbeat thread runs at a time. Later calls do nothing until the thread is cleared
	 * in onPause or after a read failure.
	 */
	public void SendHeartBeat(int cmd) {
		byte[] buffer = new byte[]{0x42, (byte) cmd};
		if (mHeartbeatThread == null)
		{
			mHeartbeatThread = new HeartbeatThread(mHandler, buffer, heartBeatTime);
			mHeartbeatThread.setRunning(true);
			mHeartbeatThread.start();
		}

	}

	/**
	 * The command is dropped while a send thread exists. The value 50 is handed to UDPSendThread
	 * as it is.
	 */
	public void SendControlCmd(int cmd) {
		byte[] buffer = new byte[]{0x42, (byte) cmd};
		if ((mUDPSendThread == null)) {
			mUDPSendThread = new UDPSendThread(mHandler,buffer, 50);
			mUDPSendThread.setRunning(true);
			mUDPSendThread.start();
		}
	}

	/**
	 * Always creates a new command thread and stores it in mUDPCMDListenThread, replacing the
	 * earlier reference.
	 */
	public void SendCmd(byte[] cmd) {
		mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
		mUDPCMDListenThread.setRunning(true);
		mUDPCMDListenThread.setSending(true, false, cmd);
		mUDPCMDListenThread.start();
	}

	/**
	 * Only makes sure today's picture folder exists.
	 */
	void CreateFile(){
		SimpleDateFormat diskformat = new SimpleDateFormat("yyyyMMdd");
		java.util.Date now = new Date( System.currentTimeMillis() );
		SimpleDateFormat namedateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String dateString = diskformat.format(now);
		String nameString = namedateformat.format(now);
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/RaceCam/Picture/"+dateString;
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/RaceCam/Picture/"+dateString+"/"+nameString+".jpg";
		File dirsavemedia = new File(folder);
		if (!dirsavemedia.exists())
		{
			dirsavemedia.mkdirs();
		}
	}

	/**
	 * The file goes in a folder named yyyyMMdd under external storage and is named
	 * yyyy-MM-dd-HH-mm-ss.avi. The recorder is set up for 640x480 at 25 before frames are queued.
	 */
	private void startRecord()
	{
		gl_startRecordTime = System.currentTimeMillis();
		SimpleDateFormat diskformat = new SimpleDateFormat("yyyyMMdd");
		java.util.Date now = new Date(System.currentTimeMillis());
		SimpleDateFormat namedateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String dateString = diskformat.format(now);
		String nameString = namedateformat.format(now);
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/RaceCam/Video/"+dateString;
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/RaceCam/Video/"+dateString+"/"+nameString +".avi";
		File dirsavemedia = new File(folder);
		if (!dirsavemedia.exists())
		{
			dirsavemedia.mkdirs();
		}

		str_video_record_path = fileName;
		mImgBtnVideo.setImageResource(R.drawable.btn_video_record_off);

		ffmpeg.initRecoder(fileName, 640, 480, 25);

		RecordQueue.clear();

		// The record loop runs on its own thread, not on the handler, so it stops only when video
		// turns false.
		new Thread(VideoRecordThread).start();
	}

	/**
	 * By the time this runs, callers have already set video false, which ends the record loop. The
	 * recorder is closed later, on the main thread, behind a modal dialog.
	 */
	private void stopRecord()
	{
		if(mHandler !=null ){
			mHandler.removeCallbacks(VideoRecordThread);
		}
		openRecordSaveDialog(getString(R.string.saving_file), getString(R.string.waiting));
		// close the recorder no earlier than 2 s after recording started, and at least 200 ms from now
		final int waitTime = 2000;	// in ms
		int timeOffset = (int) (System.currentTimeMillis() - gl_startRecordTime);
		// Stopping 500 ms after the start gives 2000 - 500 = 1500 ms. Stopping after 1900 ms gives
		// 100, which is raised to 200. Stopping after 5 s gives a negative value, which is also
		// raised to 200.
		int delayTime = waitTime - timeOffset < 200 ? 200 : waitTime - timeOffset;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(recordSaveDialog != null) {
					mImgBtnVideo.setImageResource(R.drawable.btn_video_record_on);
					ffmpeg.closeRecoder();
					scanOneFile(SonixVideoStreamActivity.this, str_video_record_path);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					recordSaveDialog.dismiss();
					recordSaveDialog = null;
				}
			}
		}, delayTime);
	}

	/**
	 * The dialog cannot be cancelled by the user. Only the delayed runnable in stopRecord
	 * dismisses it and clears the field.
	 */
	private void openRecordSaveDialog(String title, String message) {
		recordSaveDialog = new ProgressDialog(this);
		recordSaveDialog.setTitle(title);
		recordSaveDialog.setMessage(message);
		recordSaveDialog.setIndeterminate(true);
		recordSaveDialog.setCanceledOnTouchOutside(false);
		recordSaveDialog.setCancelable(false);
		recordSaveDialog.show();
	}

	/**
	 * Names are precise to the second, so two snapshots in the same second share a file and the
	 * second replaces the first. The media scanner is told about the file before it is written.
	 */
	private void snapshot()
	{
		if(tmpBuffer != null)
		{
			SimpleDateFormat diskformat = new SimpleDateFormat("yyyyMMdd");
			java.util.Date now = new Date( System.currentTimeMillis() );
			SimpleDateFormat namedateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String dateString = diskformat.format(now);
			String nameString = namedateformat.format(now);
			String folder = "" ;
			folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/RaceCam/Picture/"+dateString;
			String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/RaceCam/Picture/"+dateString+"/"+nameString+".jpg";
			File dirsavemedia = new File(folder);
			if (!dirsavemedia.exists())
			{
				dirsavemedia.mkdirs();
			}

			File file = new File(fileName);
			scanOneFile(SonixVideoStreamActivity.this, fileName);
			try {
				FileOutputStream fw = new FileOutputStream(file);
				fw.write(tmpBuffer);
				fw.flush();
				fw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Please connect device !!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Converts free bytes to whole MiB and rounds down, so 31.9 MiB reports 31.
	 */
	public long getSDCardFreeSize()
	{
		File sd = Environment.getExternalStorageDirectory();
		long availCount = sd.getFreeSpace();
		return availCount  / (1024 *1024);
	}

	/**
	 * Uses the receiver made in onResume to join the first scan result whose SSID contains
	 * DEFAULT_SSID. Errors during the scan loop are ignored. If no match is found, rConnectDevice
	 * is started to poll every 500 ms.
	 */
	public boolean ConnectToDev() {
		List<ScanResult> configs = mWifiManager.getScanResults();
		try {
			for (ScanResult config : configs) {

				if (config.SSID.contains(DEFAULT_SSID)) {
					gl_WiFiReceiver.connect(config.SSID, "", 0);
					is_SSID = true;
					break;
				}
			}
		} catch (Exception e)
		{

		}
		if(!is_SSID)
		{
			Toast.makeText(getApplicationContext(), DEFAULT_SSID + " not found !!", Toast.LENGTH_SHORT).show();
			mbCheckConnection = true;
			wifi = new WifiAdmin(getApplicationContext());
			mHandler.postDelayed(rConnectDevice, 500);
			return false;
		} else
			return true;
	}

	/**
	 * Runs on the caller's thread. Data that does not decode leaves the previous image in place.
	 */
	public void show(byte[] data)
	{
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if(bmp != null)
		{
			jpgView.setImageBitmap(bmp);
		}
	}


	/**
	 * While the firmware version is unknown it asks for it and returns, and rWaitVersion calls it
	 * again every 10 ms until the request thread ends, so the main thread is not held. It then goes
	 * on, with or without the version, and does not ask again. The stream thread starts only when
	 * there is no app key ("0") or when reconnecting. Otherwise the stream is started by the
	 * MSG_TYPE_DEVICE_KEY reply.
	 */
	private boolean StartUDPListenThread(boolean type)
	{
		if (GetVersion.fw_version == null || GetVersion.fw_version.length() == 0)
		{
			// A new version request is started only if none is pending and no command thread is
			// alive.
			if (!gl_bWaitVersion && ((mUDPCMDListenThread == null) || mUDPCMDListenThread.isAlive() != true)) {
				Log.e("Kestrel", "取版本号---------------------");
				mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
				mUDPCMDListenThread.setSending(true, false, getsetbuffer);
				mUDPCMDListenThread.setRunning(true);
				mUDPCMDListenThread.start();
			}
			// While the request thread runs, this returns false and rWaitVersion tries again after
			// 10 ms. The type is saved so the retry uses the same value.
			if (mUDPCMDListenThread.isAlive()) {
				gl_bWaitVersion = true;
				gl_bWaitVersionType = type;
				mHandler.removeCallbacks(rWaitVersion);
				mHandler.postDelayed(rWaitVersion, 10);
				return false;
			}
			Log.e("Kestrel", "取版本号=======================");
		}
		gl_bWaitVersion = false;
		// With the default WaitTime of 10000 ms, this gives 6 reconnect attempts, about one
		// minute.
		reconnect_times = 60000 / wait_time;
		if(appKeyString.equals("0") || reconnect) {
			// The stream thread, the video loop and the 1 s FPS watchdog start together, and only
			// when no listener is alive. FrameQueue is cleared so stale frames are not shown.
			if ((mUDPListenThread == null) || (mUDPListenThread.isAlive() != true)) {
				mUDPListenThread = new UDPListenThread(mHandler);
				mUDPListenThread.setType(type);
				mUDPListenThread.setWaitTime(wait_time);
				mUDPListenThread.setRunning(true);
				mUDPListenThread.start();
				FrameQueue.clear();
				runVideoThread();
				mHandler.postDelayed(setFPSRunnable, 1000);
				mHandler.postDelayed(setQueueRunnable, 3000);
				start_time = System.currentTimeMillis();
			}
			reconnect = false;
		}
		if ((mUDPCMDListenThread == null) || (mUDPCMDListenThread.isAlive() != true)) {
			mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
			if (appKeyString.equals("0")) {
				mUDPCMDListenThread.setSending(true, true, startbuffer);
			} else if (reconnect) {
				mUDPCMDListenThread.setSending(true, true, startbuffer);
			} else {
				mUDPCMDListenThread.setSending(true, false, startbuffer);
			}
			mUDPCMDListenThread.setRunning(true);
			mUDPCMDListenThread.start();

		}
		// The receive thread is started whenever none is alive, whether or not the stream thread
		// started.
		if ((mUDPRecvThread == null) || (mUDPRecvThread.isAlive() != true)) {
			mUDPRecvThread = new UDPRecvThread(mHandler);
			mUDPRecvThread.setRunning(true);
			mUDPRecvThread.start();
		}
		return true;
	}
	/**
	 * The listen thread is waited for, up to about 10 s, on the caller's thread. The receive
	 * thread is only interrupted. The command thread is left running.
	 */
	private void StopListenThread()
	{
		if (mUDPListenThread != null)
		{
			mUDPListenThread.setRunning(false);
			mHandler.removeCallbacks(takeFrameRunnable);
			mHandler.removeCallbacks(setFPSRunnable);
			mHandler.removeCallbacks(setQueueRunnable);
			WaitForThreadStop(mUDPListenThread);
			mUDPListenThread = null;
		}
		if (mUDPRecvThread != null)
		{
			Log.d("wren", "stop recv");
			mUDPRecvThread.setRunning(false);
			mUDPRecvThread.interrupt();
			mUDPRecvThread = null;
		}
	}
	/**
	 * Checks every 50 ms. Because i counts 0..200, the 201st check, about 10 s in, interrupts the
	 * thread and returns false. It returns true as soon as the thread has ended.
	 */
	private boolean WaitForThreadStop(Thread theThread)
	{
		int i = 0;
		while (true)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (theThread.isAlive() != true)
				break;

			if ((i++) >= 200)
			{
				theThread.interrupt();
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns without posting while mHandler2 is null.
	 */
	public void PostJPEGBuffer(byte[] buffer)
	{
		if (mHandler2 == null)
			return;

		Message msg = mHandler2.obtainMessage(MSG_TYPE_SHOW_JPEG);
		Bundle data = new Bundle();
		data.putByteArray("JPEGBuffer", buffer);
		msg.setData(data);
		mHandler2.sendMessage(msg);
	}

	/**
	 * The handler uses the looper of the thread that calls this, the main thread from onCreate, so
	 * every case below runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	public void CreateMessageHandler()
	{
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TYPE_ERROR_CODE:
				{
					int errCode = msg.getData().getInt("ErrorCode");
					switch (errCode) {
						// A read failure closes any recording, releases the arrows and stops
						// heartbeat and sending. It then either ends the activity or posts
						// reconnectRunnable with reconnect false, so the first pass rescans before
						// checking.
						case ERRCODE_GET_FAIL: {
							Log.e("Kestrel", "GET_fail.....");
							StopListenThread();

							if (video) {
								if (mHandler != null) {
									mHandler.removeCallbacks(VideoRecordThread);
								}
								mImgBtnVideo.setImageResource(R.drawable.btn_video_record_on);
								ffmpeg.closeRecoder();
								scanOneFile(SonixVideoStreamActivity.this, str_video_record_path);
							}

							b_up = false;
							b_left = false;
							b_down = false;
							b_right = false;
							img_up.setImageResource(R.drawable.up_normal);
							img_left.setImageResource(R.drawable.left_normal);
							img_down.setImageResource(R.drawable.down_normal);
							img_right.setImageResource(R.drawable.right_normal);

							if(mHeartbeatThread != null) {
								mHeartbeatThread.setRunning(false);
								mHeartbeatThread = null;
							}
							if(mUDPSendThread != null) {
								mUDPSendThread.setRunning(false);
							}
							video =  false;
							record = false;
							mImgWifi.setImageResource(R.drawable.btn_wifi_disconnect);

							isConnect = false;
							if(mRecordThread != null) {
								mRecordThread.setRunning(false);
								WaitForThreadStop(mRecordThread);
								mRecordThread = null;
							}
							// Five failures in a row before any frame has arrived mean the device
							// is not streaming to this client.
							if (firstDevice == false && ++getFirstFrameTimeoutCount >= 5) {
								Toast.makeText(getApplicationContext(), "Device in use !!", Toast.LENGTH_LONG).show();
								finish();
							}

							// If the device SSID is gone, the activity ends instead of
							// reconnecting.
							if(!tony_is_connect()) {
								finish();
								return;
							}
							reconnect = false;
							mHandler.post(reconnectRunnable);
						}
						break;

						// The result extra Disconnect=true tells the calling activity why this one
						// ended.
						case ERRCODE_SOCKET_FAIL: {
							Toast.makeText(getApplicationContext(), "WiFi Disconnect SOCKET !!", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putBoolean("Disconnect", true);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
						}
						break;

					}
				}
				break;

				// Frames are queued on the main thread for the video loop. Each one resets both
				// failure counters and marks the link as up, and the first one switches the Wi-Fi
				// icon to strong.
				case MSG_TYPE_JPEG_BUFFER:
				{
					byte[] jpeg_buffer;
					Bundle data = msg.getData();
					jpeg_buffer = data.getByteArray("JPEGBuffer");
					FrameQueue.add(jpeg_buffer);
					getFirstFrameTimeoutCount = 0;
					iRetryCount = 0;
					firstDevice = true;
					if(isFirstFrame)
					{
						mImgWifi.setImageResource(R.drawable.btn_wifi_strong);
						isFirstFrame = false;
					}
					isConnect = true;
					break;
				}

				case MSG_TYPE_SHOW_STATUS:
				{
					int status_code = 0;
					Bundle data = msg.getData();
					status_code = data.getInt("Status");
					switch (status_code)
					{
						case ERRCODE_SEND_FAIL:
						{
							Log.d("wren", "ERRCODE_SEND_FAIL");
							if(mUDPSendThread!=null) {
								mUDPSendThread.setRunning(false);
							}
						}
						break;

						// The device reports its chip type, and the stream is started with the
						// matching listener type.
						case ERRCODE_TYPE_7300:
						{
							is_SNC7312 = false;
							StartUDPListenThread(is_SNC7312);
						}
						break;

						case ERRCODE_TYPE_7312:
						{
							is_SNC7312 = true;
							StartUDPListenThread(is_SNC7312);
						}
						break;

						// Clearing the send thread lets SendControlCmd start another one. While
						// any arrow is held the command repeats; otherwise auto-hide restarts.
						case ERRCODE_CMD_SEND_FINISH:
						{
							if(mUDPSendThread!=null) {
								mUDPSendThread.setRunning(false);
								mUDPSendThread = null;
							}
							if(b_up || b_left || b_down || b_right)
							{
								touch_down();
							}
							else {
								start_hide_control_after_5s();
							}
						}
						break;

						case ERRCODE_GET_MESSAGE:
						{
							byte[] return_buffer;
							Bundle getdata = msg.getData();
							return_buffer = getdata.getByteArray("CMD");

							// The first reply byte is shown as unsigned, 0..255.
							Toast.makeText(getApplicationContext(), "Get Message from device !! " + (return_buffer[0] & 0xFF), Toast.LENGTH_SHORT).show();
						}
						break;

						case 8:
						{
							int return_length = 0;
							Bundle getdata = msg.getData();
							return_length = getdata.getInt("Length");

							Toast.makeText(getApplicationContext(), "Get Message from device !! " + return_length, Toast.LENGTH_SHORT).show();
						}
						break;

					}
				}
				break;

				case MSG_TYPE_DEVICE_KEY:
				{
					byte[] key = new byte[8];
					byte[] return_buffer;
					Bundle getdata = msg.getData();
					return_buffer = getdata.getByteArray("DeviceKey");

					// The eight key bytes are copied only when the reply holds at least ten bytes;
					// otherwise key stays all zero.
					if (return_buffer != null && return_buffer.length >= 2 + key.length) {
						System.arraycopy(return_buffer,2,key,0,8);
					}
					// With an app key stored, this reply starts the stream thread that
					// StartUDPListenThread held back.
					if (mUDPListenThread == null || mUDPListenThread.isAlive() != true)
					{
						mUDPListenThread = new UDPListenThread(mHandler);
						mUDPListenThread.setType(true);
						mUDPListenThread.setRunning(true);
						mUDPListenThread.start();
						FrameQueue.clear();
						runVideoThread();
						mHandler.postDelayed(setFPSRunnable, 1000);
						mHandler.postDelayed(setQueueRunnable, 3000);
						start_time = System.currentTimeMillis();
					}
				}
				break;

				case MSG_TYPE_DEVICE_SET:
				{
					byte[] return_buffer;
					Bundle getdata = msg.getData();
					return_buffer = getdata.getByteArray("DeviceData");
					if (return_buffer == null) {
						break;
					}

					int len = return_buffer.length;
					// The fields below read up to index 64, so shorter replies are ignored and the
					// version stays unknown.
					if (len < 65) {
						break;
					}

					// firmware version is bit-packed into bytes 60..62
					int major = return_buffer[60] & 0x3f;
					int minor = (return_buffer[61] & 0x0f) | ((return_buffer[60] & 0xc0) >> 6);
					int build = (return_buffer[62] & 0x03) | ((return_buffer[61] & 0xf0) >> 4);
					int rev = (return_buffer[62] & 0xfc) >> 2;
					GetVersion.fw_version = String.format("v%d.%d.%d.%d", major, minor, build, rev);

					// The high nibble of byte 64 adds 0..15 to 2015. Month and day are taken as
					// they are, without a range check.
					// firmware date: year offset and month in byte 64, day in byte 63
					int year = 2015 + ((return_buffer[64] & 0xf0) >> 4);
					int month = return_buffer[64] & 0x0f;
					int day = return_buffer[63] & 0xFF;

					GetVersion.fw_date = String.format("%04d-%02d-%02d", year, month, day);

					break;
				}
				case MSG_TYPE_STATUS_CODE:
				{
					// Only a success state starts the stream, using the same icType choice as
					// onResume.
					int status = msg.getData().getInt("State");
					if(status == MSG_TYPE_STATUS_SUCCESS){
						if (icType == 0) {
							SendCmd(SNC7312_cmd);
						} else if (icType == 1) {
							StartUDPListenThread(false);
						} else if (icType == 2) {
							StartUDPListenThread(true);
						}
					}
				}
				break;

				case MSG_TYPE_CTRL:
				{
					Bundle getdata = msg.getData();
					switch(getdata.getInt("CtrlType"))
					{
						// A device-side trigger reuses the button paths but skips their permission
						// and free-space checks.
						case CTRL_TYPE_SNAPSHOT:
							snapshot();
							break;
						case CTRL_TYPE_RECORD:
							if(!video)
							{
								video = true;
								startRecord();
							}
							break;
						case CTRL_TYPE_END_RECORD:
							if(video)
							{
								video = false;
								stopRecord();
							}
							break;
					}
				}
				default:
					break;
				}
			}
		};
	}

	/**
	 * Called from the video loop thread. FrameQueue is checked as non-empty first, so take does
	 * not wait. The full frame is returned for display, and tmpBuffer gets a copy for snapshots.
	 */
	public byte[] takeFrame(){
		if (!FrameQueue.isEmpty()) {
			try {
				byte[] data = FrameQueue.take();
                tmpBuffer = new byte[data.length];
				System.arraycopy(data, 0, tmpBuffer, 0, data.length);
				if(video)
				{
					//SDcard檢查容量
					long SDFreeSpace = getSDCardFreeSize();
					if (SDFreeSpace <= SD_FREE_SPACE_THRESHOLD) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
						ffmpeg.closeRecoder();
					} else if (SDFreeSpace == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
						ffmpeg.closeRecoder();
					}

					// A frame shorter than two bytes makes the array allocation throw, and the
					// generic catch turns that into a null return.
					if(data != null) {
						// the last two bytes of a frame are not recorded
						byte[] realData = new byte[data.length - 2];
						System.arraycopy(data,0,realData,0,data.length - 2);
						if(isRealMode)
							RecordQueue.add(realData);
						else {
							videoBuffer = new byte[realData.length];
							System.arraycopy(realData,0,videoBuffer,0,realData.length);
						}
					}
				}
				// Counts every frame taken, including the ones the video loop drops.
				// setFPSRunnable reads and resets it each second.
				iFrameCount++;
				return data;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

    /**
     * Each pass checks free space, writes at most one frame, then sleeps to hold recordTimeGap.
     * When space runs out, it closes the file and clicks the video button on the UI thread, which
     * goes through stopRecord.
     */
    private Runnable VideoRecordThread = new Runnable()
    {
		@Override
		public void run() {

			while(video)
			{
				long SDFreeSpace = getSDCardFreeSize();
				if (SDFreeSpace <= SD_FREE_SPACE_THRESHOLD) {
					ffmpeg.closeRecoder();
					scanOneFile(SonixVideoStreamActivity.this, str_video_record_path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImgBtnVideo.performClick();
						}
					});
					return;
                } else if (SDFreeSpace == 0) {

					ffmpeg.closeRecoder();
					scanOneFile(SonixVideoStreamActivity.this, str_video_record_path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImgBtnVideo.performClick();
						}
					});
					return;
                }

				long time_start = System.currentTimeMillis();
				if (isRealMode) {
					// In real mode an empty queue writes nothing, and the pass still sleeps its
					// full gap.
					if (!RecordQueue.isEmpty()) {
						try {
							byte[] data = RecordQueue.take();
							if(data!=null)
								ffmpeg.recordData(data, data.length);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					if(videoBuffer!=null)
						ffmpeg.recordData(videoBuffer,videoBuffer.length);
				}
				// keep a steady gap between frames, carrying any overrun into the next one
				int time_offset = (int)(System.currentTimeMillis() - time_start);
                int sleepTime = 0;
                if (currentOverTime > 0) {
                    sleepTime = recordTimeGap - time_offset - currentOverTime ;
                } else {
                    sleepTime = recordTimeGap - time_offset;
                }
                if (sleepTime > 0) {
					currentOverTime = 0;
                } else {
					currentOverTime = 0 - sleepTime;
					sleepTime = 0;
                }
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    };

	/**
	 * The first pass rescans and then blocks the main thread for 5 s before checking. Later passes
	 * recheck every wait_time ms until the device SSID returns or reconnect_times checks have
	 * failed, about one minute by default.
	 */
	private Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if (isRunning){
				if(!reconnect) {
					ConnectToDevice();
					Toast.makeText(getApplicationContext(), "Reconnecting.....", Toast.LENGTH_SHORT).show();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					reconnect = true;
				}
				// reconnect is true here, so StartUDPListenThread restarts the stream thread even
				// when an app key is stored.
				if(isConnectToDevice(DEFAULT_SSID)){
					isFirstFrame = true;
					iRetryCount = 0;
					if (icType == 1) {
						StartUDPListenThread(false);
					} else if (icType == 2) {
						StartUDPListenThread(true);
					}
					SendHeartBeat(0x41);
				} else {
					iRetryCount += 1;
					if(iRetryCount >= reconnect_times) {
						Toast.makeText(getApplicationContext(), "WiFi Disconnect !!", Toast.LENGTH_LONG).show();
						finish();
					} else {
						ConnectToDevice();
						Toast.makeText(getApplicationContext(), "Reconnecting.....", Toast.LENGTH_SHORT).show();
						mHandler.postDelayed(reconnectRunnable, wait_time);
					}
				}
			}
		}
	};

	/**
	 * Shared with the video loop: each pass sets it from the queue depth and then reduces it by
	 * the time that pass took.
	 */
	long iFrameInterval = 40;
	int iFrameCount = 0;

	/**
	 * Drops one frame when the queue is deeper than queueSize, shows the next, and reposts itself
	 * for the rest of 40 ms, at least 5 ms.
	 */
	private Runnable takeFrameRunnable= new Runnable() {
		int iQueueSize = 0;
		@Override
		public void run() {
			if (isRunning) {
				now_time = System.currentTimeMillis();
				if (mUDPListenThread == null) {
					mHandler.postDelayed(takeFrameRunnable, iFrameInterval);
					return;
				}

				iQueueSize = FrameQueue.size();
				if (iQueueSize <= queueSize) {
					iFrameInterval = 40;
				}
				else if (iQueueSize > queueSize)
				{
					takeFrame();
					iFrameInterval = 40;
				}

				byte[] frame = takeFrame();
				if(frame != null) {
					show(frame);
					iFrameCount++;
				}

				if(now_time - start_time > 1000 )
				{
					// Gives a rounded rate. For example, 26 frames in 1040 ms gives 26499 / 1040 =
					// 25.
					text.setText("FPS=" + (iFrameCount * 1000 + 499) / (now_time - start_time));
					iFrameCount = 0;
					start_time = now_time;
				}

				iFrameInterval = iFrameInterval - (System.currentTimeMillis() - now_time);
				if (iFrameInterval < 5)
				    iFrameInterval = 5;
				mHandler.postDelayed(takeFrameRunnable, iFrameInterval);
			}
		}
	};
	int iQueueSize = 0;
	/**
	 * Milliseconds of lateness the video loop still owes. Later passes absorb it by sleeping less.
	 */
	int countervail_time = 0;
	Thread mVideoThread = null;
	/**
	 * Consecutive watchdog seconds with no frame taken. onCreate and onResume reset it.
	 */
	public int disconnect_count = 0;
	/**
	 * Runs every second. 8 seconds in a row without a frame close the screen. 20 or more frames
	 * show strong, 10..19 middle, 1..9 weak, and 0 disconnected; the FPS text shows the count.
	 */
	private Runnable setFPSRunnable= new Runnable() {
		@Override
		public void run() {
			if(iFrameCount == 0) {
				disconnect_count++;
            }
            else {
				disconnect_count = 0;
			}
            if(disconnect_count >= 8) {
				finish();
				return;
			}
			if(iFrameCount >= 20) {
				mImgWifi.setImageResource(R.drawable.btn_wifi_strong);
			}
			else if(iFrameCount >= 10) {
				mImgWifi.setImageResource(R.drawable.btn_wifi_middle);
			}
			else if(iFrameCount >= 1) {
				mImgWifi.setImageResource(R.drawable.btn_wifi_weak);
			}
			else {
				mImgWifi.setImageResource(R.drawable.btn_wifi_disconnect);
			}
			text.setText("FPS=" + iFrameCount);

			// Resetting the count each second makes the next run report only the frames of that
			// second.
			iFrameCount = 0;
			start_time = now_time;
			// The runnable reposts itself. StopListenThread removes it before a stream restart
			// posts a new one.
			mHandler.postDelayed(setFPSRunnable, 1000);
		}
	};
	boolean gl_bStartQueue = false;
	/**
	 * Posted 3 s after the stream starts. Until it runs, the video loop shows frames without
	 * sleeping, which drains the backlog from the start.
	 */
	private Runnable setQueueRunnable= new Runnable() {
		@Override
		public void run() {
			gl_bStartQueue = true;
		}
	};

    /**
     * Raises the listener thread's priority and starts the display loop only when none exists.
     * onStop clears the reference, and the old loop ends when isRunning turns false.
     */
    private void runVideoThread() {

        mUDPListenThread.setPriority(Thread.MAX_PRIORITY);
        if (mVideoThread == null)
        {
            mVideoThread = new Thread( new Runnable()
            {
                @Override
                public void run()
                {

                    while (isRunning)
                    {
                        now_time = System.currentTimeMillis();
                        // While the stream is stopped, the loop waits in 10 ms steps instead of
                        // ending, so a restart resumes drawing.
                        if (mUDPListenThread == null)
						{
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							continue;
						}

                        iQueueSize = FrameQueue.size();
                        // Queue mode sets the pace by depth: up to 2 frames, 40 ms; up to
                        // queueSize (16), 20 ms; above that, one frame is dropped and the pace
                        // stays 40 ms. Without queue mode, at most one frame is kept, at 20 ms.
                        if (haveQueue){
							if (iQueueSize <= 2)
							{
								iFrameInterval = 40;
							}
							else if (iQueueSize <= queueSize)
							{
								iFrameInterval = 20;
							}
							else if (iQueueSize > queueSize)
							{
								takeFrame();
								iFrameInterval = 40;
							}
						} else {
							if (iQueueSize <= 1)
							{
								iFrameInterval = 20;
							}
							else if (iQueueSize > 1)
							{
								takeFrame();
								iFrameInterval = 20;
							}
						}
                        byte[] frame = takeFrame();
                        iQueueSize = FrameQueue.size();
                        if(frame != null) {
                            showOnDualView(frame);
                        }

                        // A pass of 40 ms that took 8 ms sleeps 32. If 10 ms is owed, it sleeps 22
                        // and clears the debt. An interval of 3 against a debt of 10 sleeps
                        // nothing and leaves 7. A negative interval adds its size to the debt.
                        iFrameInterval = iFrameInterval - (System.currentTimeMillis() - now_time);
                        if(gl_bStartQueue)
                        {
                            if(iFrameInterval > 0)
                            {
                                try {
                                    if(iFrameInterval - countervail_time > 0) {
                                        Thread.sleep(iFrameInterval - countervail_time);
										countervail_time = 0;
                                    }else {
										countervail_time -= iFrameInterval;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                countervail_time += Math.abs(iFrameInterval);
                            }
                        }
                    }
                }
            });

            mVideoThread.start();

        }
    }
    /**
     * Decodes on the video loop thread and sets the same bitmap on all three views on the UI
     * thread. Data that does not decode is skipped.
     */
    public void showOnDualView(byte[] data)
    {
    	final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
    	if(bmp != null)
    	{
    		runOnUiThread(new Runnable() {
				  
				@Override
				  public void run() {
					dualView.getViewSingle().setImageBitmap(bmp);
					dualView.getViewLeft().setImageBitmap(bmp);
					dualView.getViewRight().setImageBitmap(bmp);
				}
			});
    	}

    }
	/**
	 * Dual mode hides the arrows and the buttons, this one included, and is left by tapping the
	 * frame. Each half view is widthPixels/2 wide at 4:3, so a 1080 px screen gives 540 x 405.
	 */
	private View.OnClickListener imgBtnDualClickListener  = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			isDualMode = !isDualMode;

			if(isDualMode) {
				img_frame.setImageResource(R.drawable.frame_2);
				img_up.setVisibility(View.INVISIBLE);
				img_left.setVisibility(View.INVISIBLE);
				img_right.setVisibility(View.INVISIBLE);
				img_down.setVisibility(View.INVISIBLE);
			} else {
				img_frame.setImageResource(R.drawable.frame_1);
				start_hide_control_after_5s();
			}

			dualView.setDualView(isDualMode);

			mImgBtnVideo.setVisibility(isDualMode?View.INVISIBLE:View.VISIBLE);
			mImgBtnSnapshot.setVisibility(isDualMode?View.INVISIBLE:View.VISIBLE);
			mImgBtnDual.setVisibility(isDualMode?View.INVISIBLE:View.VISIBLE);
			mImgBtnPlay.setVisibility(isDualMode?View.INVISIBLE:View.VISIBLE);
			mImgWifi.setVisibility(isDualMode?View.INVISIBLE:View.VISIBLE);

			DisplayMetrics metric = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metric);
			if(isDualMode)
			{
				dualView.setImageSize(metric.widthPixels / 2 , (metric.widthPixels / 2) / 4*3);
			}
			else
			{
				dualView.setImageSize(metric.widthPixels , (metric.widthPixels * 9) / 16);
			}
		}
	};

	private View.OnTouchListener imgBtnSendCommandTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int id = v.getId();
			// The id set in onCreate is the index, so the third button (id 2) sends 0x72 after
			// 0x42.
			byte[] buffer = new byte[]{0x42, (byte) (id + 0x70)};
			int action = event.getAction();

			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
				{
					Log.d("wren", "ACTION_DOWN");
					isTouch = true;
					// As with the arrows, the press is ignored while an earlier send thread is
					// still running.
					SendControlCmd(buffer[1]);
					break;
				}
				case MotionEvent.ACTION_UP:
					Log.d("wren", "ACTION_UP");
					isTouch = false;
					{
						if(mUDPSendThread!=null)
						{
							Log.d("wren", "ACTION_UP close socket");
							mUDPSendThread.setRunning(false);
						}
					}
					break;
			}
			return true;
		}
	};

	private View.OnClickListener imgBtnReturnClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private void scanOneFile(Context c, String filePath)
	{
		Log.e("Kestrel","Scan_File=="+filePath);
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) ;
		Uri uri = Uri.parse("file://" + filePath);
		intent.setData(uri) ;
		c.sendBroadcast(intent) ;
	}

	private View.OnClickListener imgBtnVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!EasyPermissions.hasPermissions(SonixVideoStreamActivity.this, perms))
			{
				show_no_permission_dialog();
			}
			else
			{
				// isConnect is set by the first frame and cleared on a read failure, so recording
				// needs a live stream.
				if(isConnect) {
					if(video)
					{
						video = false;
						stopRecord();
					} else {
						//SDcard檢查容量
						long SDFreeSpace = getSDCardFreeSize();
						Log.e("Kestrel", "SDFreeSpace=====" + SDFreeSpace);
						if(SDFreeSpace <= SD_FREE_SPACE_THRESHOLD) {
							Toast toast = Toast.makeText(getApplicationContext(), "There is not enough disk space to continue record!", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
						video = true;
						startRecord();
					}
				}  else
					Toast.makeText(getApplicationContext(), "Please connect device !!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener imgBtnSnapshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!EasyPermissions.hasPermissions(SonixVideoStreamActivity.this, perms))
			{
				show_no_permission_dialog();
			}
			else
			{
				//SDcard檢查容量
				long SDFreeSpace = getSDCardFreeSize();
				Log.e("Kestrel", "SDFreeSpace=====" + SDFreeSpace);
				if(SDFreeSpace <= SD_FREE_SPACE_THRESHOLD) {
					Toast toast = Toast.makeText(getApplicationContext(), "There is not enough disk space to continue taking photos!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					snapshot();
				}
			}
		}
	};

	private View.OnClickListener imgBtnPlayVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag records that the player screen was opened. onPause clears it and stops the
			// stream either way.
			playVideo = true;
			Intent intent = new Intent(SonixVideoStreamActivity.this, OpenFileActivity.class);
			SonixVideoStreamActivity.this.startActivity(intent);
		}
	};
	/**
	 * Counts rConnectDevice polls. It starts at 0, so the first poll rescans.
	 */
	int mRetryCount = 0;
	boolean mbCheckConnection =  false;
	/**
	 * True while StartUDPListenThread is waiting for the version reply. onPause stops that request
	 * and clears the flag.
	 */
	boolean gl_bWaitVersion = false;
	boolean gl_bWaitVersionType = false;
	private Runnable rWaitVersion = new Runnable() {
		public void run() {
			StartUDPListenThread(gl_bWaitVersionType);
		}
	};

	/**
	 * Polls every 500 ms while mbCheckConnection is set and stops once the device SSID is current.
	 * Below Lollipop, it also enables the network through WifiAdmin.
	 */
	private Runnable rConnectDevice = new Runnable() {
		@Override
		public void run() {
			if(mbCheckConnection == false) return;
			if(isConnectToDevice(DEFAULT_SSID) == true)
			{
				mbCheckConnection = false;
				mRetryCount = 0;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					wifi.enableNetwork(DEFAULT_SSID);
				}
			}
			else
			{
				// rescan only on every tenth retry
				if(mRetryCount % 10 == 0 ) {
					mWifiManager.startScan();
					List<ScanResult> configs = mWifiManager.getScanResults();
					try {
						for (ScanResult config : configs) {
							if (config.SSID.contains(DEFAULT_SSID)) {
								gl_WiFiReceiver.connect(config.SSID, "", 0);
								is_SSID = true;
								break;
							}

						}
					} catch (Exception e) {

					}
				}

				// Rescans happen at counts 0, 10, 20 and so on, about every 5 s at this polling
				// rate.
				mRetryCount++;
				if (mbCheckConnection) {
					mHandler.postDelayed(rConnectDevice, 500);
				}
			}
		}
	};
}
