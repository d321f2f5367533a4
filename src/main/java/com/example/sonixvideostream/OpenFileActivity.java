package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.newbright.dashcam.R;

/**
 * Lets the user pick the saved pictures or videos, and opens FileManagerActivity on the RaceCam
 * folder of that "Type".
 */
public class OpenFileActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_file);

		findViewById(R.id.btn_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFileManager("Picture");
			}
		});
		findViewById(R.id.btn_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFileManager("Video");
			}
		});
	}

	private void openFileManager(String type) {
		Intent intent = new Intent(this, FileManagerActivity.class);
		intent.putExtra("Type", type);
		startActivity(intent);
	}
}
