/*
 * Shows two image buttons: close simply finishes the screen, and connect opens ManualActivity and
 * then finishes this one, so Back does not return here. Both buttons share one touch listener that
 * tints the pressed image gray and removes the tint on release or cancel.
 */
package com.example.sonixvideostream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.newbright.dashcam.R;

public class ConnectActivity extends Activity {
	
	private ImageView btn_close, btn_connect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		
		btn_close = (ImageView) findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_connect = (ImageView) findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConnectActivity.this, ManualActivity.class);
				startActivity(intent);
				// Finishing after startActivity removes this screen from the back stack.
				finish();
			}
		});
		
		// The touch listener runs alongside the click listeners set above; it only changes the
		// tint.
		btn_close.setOnTouchListener(touch);
		btn_connect.setOnTouchListener(touch);
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	
	public View.OnTouchListener touch = new View.OnTouchListener() {
		@SuppressLint({ "ClickableViewAccessibility", "Recycle" }) 
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			ImageView iv = (ImageView)v;
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					// Multiplying by gray darkens the image while the finger is down.
					iv.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:{
					iv.getDrawable().clearColorFilter();
					break;
				}
				default:{
					break;
				}
			}
			// Returning false leaves the event unconsumed, so the click listener still fires.
			return false;
		}
	};

}
