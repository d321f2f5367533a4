/*
 * Launcher screen that decides where to go next: a tap on the start image checks whether the
 * phone's Wi-Fi SSID has an expected prefix and opens either ConnectActivity or
 * SonixVideoStreamActivity. The stream activity receives the heartbeat interval held in hbTime,
 * which a hidden multi-tap on the logo lets the user change through a dialog, and the stream's
 * result can close this screen as well. On create the activity asks for coarse location through
 * EasyPermissions, wires a second image to show and hide a settings panel, and displays the app
 * version name.
 */
package com.example.sonixvideostream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newbright.dashcam.R;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class StartActivity extends Activity implements EasyPermissions.PermissionCallbacks
{
	
	private static final int PERMISSION_ALL = 125;
 

	/**
	 * Coarse location is requested because recent Android versions hide the Wi-Fi SSID that
	 * tony_is_connect reads unless a location permission is held.
	 */
	private String[] perms = {  Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Request code for the stream activity; onActivityResult does not check it and looks only at
	 * the result code.
	 */
	public static final int resultNum = 0;
	private ImageView mImgStart;
	private ImageView mImgSet;
	private LinearLayout mSettingLayout;
	/**
	 * Whether mSettingLayout is shown; flipped on each tap of the settings image.
	 */
	private boolean gl_bShowConfig = false;

	private boolean bDebugMode = false;
	/**
	 * Time of the previous logo tap in ms since the epoch; 0 means no tap has happened yet.
	 */
	private long gl_PreClickTime = 0;
	private int gl_DebugClickCount=0;
	/**
	 * Heartbeat interval in ms handed to the stream activity; it stays 10000 unless the debug
	 * dialog accepts a value of at least 1.
	 */
	private int hbTime = 10000;
	ImageView btn_privacy_policy ;
	TextView lbl_version ;

	// darken the button while it is pressed
	public View.OnTouchListener touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The cast relies on the listener being set only on ImageViews, as onCreate does, and
			// on each of them having a drawable.
			ImageView view = (ImageView) v;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Multiplying by gray dims the image while it is pressed; false is returned so
					// the view's own touch handling still runs and fires the click.
					view.getDrawable().setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					// Cancel is handled together with up so the dimming does not stick when the
					// finger slides off the view.
					view.getDrawable().clearColorFilter();
					return false;
				}
			}
			return false;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
		mSettingLayout = findViewById(R.id.layout_setting);
		mImgStart = findViewById(R.id.image_start);

		mImgStart.setOnClickListener(imgBtnStartClickListener);

		mImgSet = findViewById(R.id.image_setting);
		mImgSet.setOnClickListener(imgBtnSetClickListener);

		mImgBtnCam = findViewById(R.id.image_cam);
		mImgBtnCam.setOnClickListener(imgBtnLogoClickListener);

		btn_privacy_policy = findViewById(R.id.btn_privacy_policy);
		btn_privacy_policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse("http://vendor.example/privacy-policy-apps/");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		lbl_version = findViewById(R.id.lbl_version);
		// Shows whatever getAppVersionName returns: the manifest version, 1.0 when that is empty,
		// or an empty string after a lookup failure.
		lbl_version.setText(String.format("App version: v%s",getAppVersionName(this)));

		mImgStart.setOnTouchListener(touch);
		btn_privacy_policy.setOnTouchListener(touch);

		// GetVersion holds these as static fields, which outlive this activity, so they are reset
		// to empty on each create.
		GetVersion.fw_version = "";
		GetVersion.fw_date = "";

		// Maximum heap the runtime will try to use, converted from bytes to MiB for the log.
		long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		Log.e("Alex", "maxMemory=="+ Long.toString(maxMemory));
		// Requests the location permission right away if it is not yet held.
		permissionTask();
	}

	public void show_no_permission_dialog()
	{
		// Requests again without first checking whether the permission is already held.
		EasyPermissions.requestPermissions(this, getString(R.string.need_permission), PERMISSION_ALL, perms);
	}

	@AfterPermissionGranted(PERMISSION_ALL)
	public void permissionTask() {
		if (!EasyPermissions.hasPermissions(this, perms)) {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, getString(R.string.need_permission),
					PERMISSION_ALL, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards the result to EasyPermissions; without this the PermissionCallbacks methods and
		// the annotated permissionTask would not be called.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}


	@Override
	public synchronized void onResume()
	{
		super.onResume();
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}


	public void onPermissionsGranted(int requestCode, List<String> perms)
	{

	}

	/**
	 * A denial is ignored, so the screen keeps working without the permission.
	 */
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{

	}

	/**
	 * Public with a single View parameter, the signature Android needs for an android:onClick
	 * handler named in a layout.
	 */
	public void gotoDevConfig(View view) {
        Intent intent = new Intent(this, SetActivity.class);
        startActivity(intent);
    }

	public void gotoAppConfig(View view) {
		Intent intent = new Intent(this, APPSetActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// Only a successful result is inspected; it requires the returned Intent to carry
			// extras, and a Disconnect value of true closes this screen too.
			if (resultCode == RESULT_OK)
			{
				Bundle extra = data.getExtras();
				if (extra.getBoolean("Disconnect")==true)
					finish();
			}


	}

	public boolean tony_is_connect(){

		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		WifiInfo info = manager.getConnectionInfo();

		// getSSID reports the name in double quotes when it decodes as UTF-8, so the check below
		// accepts the prefix with or without a leading quote, and uppercasing first makes a
		// lower-case network name match as well.
		String strSSID = info.getSSID().toUpperCase();

		Log.e("Alex", "tony_is_connect---------" + info.getSSID());
		return strSSID != null && (strSSID.startsWith("\"RACECAM") || strSSID.startsWith("RACECAM"));
	}

	private View.OnClickListener imgBtnSetClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			gl_bShowConfig = !gl_bShowConfig;
			if( gl_bShowConfig ){
				mSettingLayout.setVisibility(View.VISIBLE);
			}else{
				mSettingLayout.setVisibility(View.GONE);
			}
			
		}
	};

	private ImageView mImgBtnCam;

	// five quick taps on the logo toggle debug mode and open the heartbeat setting
	private View.OnClickListener imgBtnLogoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			long currentTime;

			currentTime = System.currentTimeMillis();
			// On the very first tap the previous time is set to now, so that tap counts as quick
			// and the count starts at 1.
			if( gl_PreClickTime == 0 )
				gl_PreClickTime = currentTime;

			// A tap within 1000 ms of the previous one adds one, while a slower tap resets to 0.
			// Example: after a pause, taps 300 ms apart give counts 0, 1, 2, 3, 4, so the fifth
			// tap reaches the trigger.
			if(currentTime - gl_PreClickTime < 1000 ){
				gl_DebugClickCount++;
			}else{
				gl_DebugClickCount = 0;
			}
			gl_PreClickTime = currentTime;

			// Reaching 4 flips debug mode and restarts the count; the dialog opens only when the
			// flip turns debug mode on, so every second trigger just turns it off.
			if( gl_DebugClickCount == 4 ){
				bDebugMode = !bDebugMode;
				gl_DebugClickCount = 0;

				if( bDebugMode ){
					 View item = LayoutInflater.from(StartActivity.this).inflate(R.layout.configdialog, null);

					new AlertDialog.Builder(StartActivity.this).setTitle("HeartBeat Time (ms > 0)")
							.setView(item)
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									EditText hbTimeEdit = (EditText)item.findViewById(R.id.dialogedittext);
									// An empty field leaves hbTime unchanged and only shows a
									// toast.
									if( hbTimeEdit.getText().toString().equals("") ){
										Toast.makeText(getApplicationContext(), "Please enter HeartBeat time (ms)"+ hbTimeEdit.getText().toString(), Toast.LENGTH_SHORT).show();
									}else{
										try {
											// Values below 1 are refused, so hbTime stays
											// positive. Example: 2500 sets hbTime to 2500, while 0
											// or -5 keeps the old value.
											if( Integer.parseInt(hbTimeEdit.getText().toString()) >= 1 ) {
												hbTime = Integer.parseInt(hbTimeEdit.getText().toString());
												Toast.makeText(getApplicationContext(), "HeartBeat Time = " + hbTime, Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(getApplicationContext(), "HeartBeat Time must > 0", Toast.LENGTH_SHORT).show();
											}
										} catch (NumberFormatException e) {
											// a number too large for an int
											Toast.makeText(getApplicationContext(), "Please enter HeartBeat time (ms)"+ hbTimeEdit.getText().toString(), Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).show();
				}

			}
			
		}
	};
		
	private View.OnClickListener imgBtnStartClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)  {
 		
			 // No matching Wi-Fi network: send the user to ConnectActivity instead of starting the
			 // stream.
			 if( ! tony_is_connect() ){
				 Intent intent = new Intent(StartActivity.this, ConnectActivity.class);
				 startActivity(intent);
			 }else
			 {
				 Intent intent = new Intent( StartActivity.this ,SonixVideoStreamActivity.class );

				// pass the heartbeat interval to the stream activity
				Bundle bundle = new Bundle();
				bundle.putInt("HeartBeatTime", hbTime);
				intent.putExtras(bundle);

				// Started for a result so onActivityResult can close this screen when the stream
				// reports Disconnect.
				startActivityForResult(intent,resultNum);
			}
			 
		}
	};

	public String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			// A missing or empty version name is shown as 1.0.
			if (versionName == null || versionName.length() <= 0) {
				return "1.0";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		// After an exception versionName is still its initial empty string.
		return versionName;
	}
}
