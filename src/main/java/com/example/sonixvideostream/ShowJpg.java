package com.example.sonixvideostream;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.newbright.dashcam.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the photo at "current_index" of the "showjpg" list that FileManagerActivity hands over;
 * previous and next move through the list.
 */
public class ShowJpg extends Activity {
	private ArrayList<String> jpgList;
	private int index;
	private ImageView jpgView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_jpg);

		jpgList = getIntent().getStringArrayListExtra("showjpg");
		index = getIntent().getIntExtra("current_index", 0);
		jpgView = (ImageView) findViewById(R.id.jpg_view);

		findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJpg(index - 1);
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJpg(index + 1);
			}
		});
		showJpg(index);
	}

	/**
	 * An index outside the list leaves the current photo shown.
	 */
	private void showJpg(int newIndex) {
		if (newIndex < 0 || newIndex >= jpgList.size())
			return;
		index = newIndex;
		jpgView.setImageBitmap(BitmapFactory.decodeFile(jpgList.get(index)));
		setTitle(new File(jpgList.get(index)).getName());
	}
}
