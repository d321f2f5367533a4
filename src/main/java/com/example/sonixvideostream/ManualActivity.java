package com.example.sonixvideostream;

import android.app.Activity;
import android.os.Bundle;

import com.newbright.dashcam.R;

/**
 * Tells how to join the camera's RACECAM Wi-Fi. ConnectActivity opens it.
 */
public class ManualActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
	}
}
