/*
 * Shows the picture once, or as two images side by side, inside one frame layout. The constructor
 * builds a single image and a horizontal pair in a centred row, and adds both to the frame, so
 * both are visible until setDualView is first called. setDualView switches which one is shown.
 * setImageSize gives all three images the same size, and the getters let the caller put pictures
 * into them.
 */
package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the live picture either once, or twice side by side for a VR viewer.
 */
public class DualView extends FrameLayout {
	private ImageView viewSingle;
	private ImageView viewLeft;
	private ImageView viewRight;
	private LinearLayout layoutDual;

	public DualView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewSingle = new ImageView(context);
		viewLeft = new ImageView(context);
		viewRight = new ImageView(context);
		layoutDual = new LinearLayout(context);
		layoutDual.addView(viewLeft);
		layoutDual.addView(viewRight);
		addView(viewSingle);
		// The row wraps its two images and is centred in the frame. A LinearLayout lays its
		// children out horizontally by default, so the left and right images sit next to each
		// other.
		addView(layoutDual, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setDualView(boolean dual) {
		// GONE rather than INVISIBLE, so the hidden view takes no layout space and the visible one
		// is centred alone.
		viewSingle.setVisibility(dual ? View.GONE : View.VISIBLE);
		layoutDual.setVisibility(dual ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each image, the single one and each of the pair, gets this size.
	 */
	public void setImageSize(int width, int height) {
		// Each view's layout params must match the class of its parent: FrameLayout params for the
		// single image, and LinearLayout params for the two images in the row.
		viewSingle.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
		viewLeft.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		viewRight.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	public ImageView getViewSingle() {
		return viewSingle;
	}

	public ImageView getViewLeft() {
		return viewLeft;
	}

	public ImageView getViewRight() {
		return viewRight;
	}
}
