package com.example.sonixvideostream;

/**
 * A recording thread of the live view, which stops it with its other threads when the stream or
 * the screen ends.
 */
public class RecordThread extends Thread {
	private boolean bRunning = false;

	public void setRunning(boolean running) {
		bRunning = running;
	}
}
