/*
 * Plays a video file through static native decoder functions. onCreate opens the file named by the
 * "playFile" extra, reads its duration and size, and builds the UI. It then starts a timer that
 * steps one frame every 40 ms and copies the current time into a seek bar and a label. Image bytes
 * passed to the static onReceiveVideoData are decoded into a bitmap and shown in three static
 * image views through a static handler. The play button, the seek bar and the lifecycle callbacks
 * start or cancel the timer, and onDestroy closes the decoder.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.newbright.dashcam.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends Activity {
	
	/*-------------------------video--------------------------*/

	static ByteArrayInputStream inputStream;
	static Bitmap bmp;
	static ImageView iv;
	static ImageView iv_1;
	static ImageView iv_2;
	static LinearLayout layout_1;
	static LinearLayout layout_2;
	RelativeLayout bot_layout;
	TextView total_time;
    TextView now_time;
    SeekBar sb;
    ImageView play_btn;
    static Handler h = new Handler();
    /**
     * Timer period in milliseconds: 1000/25 = 40 ms, so about 25 frame steps per second.
     */
    public final int GET_FRAME_TIMER = 1000/25;
    Timer t;
    int sbProgress=0;
    int gl_videoSizeInSecond=0;
    int gl_videoSizeInFrame=0;
    int gl_currTime;
    Bundle bundle;
    String path;
    boolean isplay = false;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Result of the last stepFrame call; 0 stops the timer, and together with gl_currTime at the
     * end it makes the next play start again from 0.
     */
    int gl_getFrameresult = 0;  
	/**
	 * Decodes the bytes into the shared bmp, then shows it 20 ms later through the handler; if
	 * decoding fails bmp is null, the views keep their old image, and the stream is still closed.
	 */
	public static void onReceiveVideoData(byte[] ImgData) {
		inputStream = new ByteArrayInputStream(ImgData);
		bmp = BitmapFactory.decodeStream(inputStream);

		h.postDelayed(new Runnable() {
			public void run() {

				if (null != bmp) {

					iv.setImageBitmap(bmp);
					iv_1.setImageBitmap(bmp);
					iv_2.setImageBitmap(bmp);
				}

				try {

					inputStream.close();

				} catch (IOException e) {

					e.printStackTrace();
				}

			}
		}, 20);	
	}
	public static void onReceiveAudioData(byte[] audioData) {
           Log.d("Allen","onReceiveAudioData");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actvity_live);
		AudioTrack.getMinBufferSize(16000,  
                AudioFormat.CHANNEL_OUT_MONO,  
                AudioFormat.ENCODING_PCM_16BIT);
		
        bundle = getIntent().getExtras();
        path = bundle.getString("playFile");
        // -1 means the decoder could not open the file; returning here skips initUI and
        // getVideoTimer, so nothing plays.
        int rst = decodeinit(path);
        if(rst==-1){
     	   Toast.makeText(this, "init fail ", Toast.LENGTH_LONG).show();
     	   return;
        }
        Log.d("Allen","decode resut="+rst);
        Log.d("Allen","height ="+getHeigth());
        Log.d("Allen","width ="+getWidth());
        Log.d("Allen","duration ="+duration());
        gl_videoSizeInSecond = (int)duration();
        // Durations over 604800 seconds (7 × 24 × 3600) are treated as invalid and become 0.
        if(gl_videoSizeInSecond > 604800)
        	gl_videoSizeInSecond=0;
        // Assumes 15 frames per second, so a 60 s video gives 900.
        gl_videoSizeInFrame	=gl_videoSizeInSecond*15;
        Log.d("Allen","play size="+((int)duration()*15));
		initUI();
		getVideoTimer();		

	}
	
	private void initUI(){
		   Log.d("Allen","init UI");
        iv = (ImageView) findViewById(R.id.preview);
        iv_1 = (ImageView) findViewById(R.id.preview_1);
        iv_2 = (ImageView) findViewById(R.id.preview_2);
        layout_1 = (LinearLayout)findViewById(R.id.layout_1);
        layout_2 = (LinearLayout)findViewById(R.id.layout_2);
        bot_layout = (RelativeLayout)findViewById(R.id.bot_layout);
        total_time = (TextView)findViewById(R.id.total_time);
        now_time = (TextView)findViewById(R.id.now_time);
        sb = (SeekBar)findViewById(R.id.seek);
        play_btn = (ImageView)findViewById(R.id.play_btn);
        play_btn.setOnClickListener(new ImageView.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The button toggles: while playing it cancels the timer, otherwise it schedules a
				// new one.
				if(isplay == true){
					 closeVideoTimer();
				}else{		
					// restart from the beginning once playback has reached the end
					if(gl_getFrameresult==0 && gl_currTime==gl_videoSizeInSecond){
						seekTime(0);
					}
					getVideoTimer();
				}
				
			}
        	
        });
        total_time.setText(intToDate(gl_videoSizeInSecond));

		// Seek bar units are whole seconds, ranging from 0 to the video length.
		sb.setMax(gl_videoSizeInSecond);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sbProgress = progress;
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("Allen","sbProgress ="+sbProgress);
				// The native seek happens only when the finger is released, using the last
				// progress value reported while dragging.
				seekTime(sbProgress);
				// play restarts from the beginning only if no seek has moved away from the end
				gl_currTime = sbProgress;
					
			}
			
		});
		
		// Starts with a blank bitmap of the video's size, which onReceiveVideoData replaces with
		// each decoded frame.
		bmp = Bitmap.createBitmap(getWidth(), getHeigth(), Bitmap.Config.RGB_565);
		iv.setOnClickListener(preview_click);
		iv_1.setOnClickListener(preview_click);
		iv_2.setOnClickListener(preview_click);
        
	}
	/**
	 * Tapping any of the three previews swaps which of the two layouts is visible.
	 */
	public View.OnClickListener preview_click = new View.OnClickListener() {
        public void onClick(View v) {
        	if(layout_1.isShown()){
        		layout_1.setVisibility(View.INVISIBLE);
        		layout_2.setVisibility(View.VISIBLE);
        	}else{
        		layout_1.setVisibility(View.VISIBLE);
        		layout_2.setVisibility(View.INVISIBLE);
        	}		
        }
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		// A configuration change such as rotation stops playback, and the play icon is shown
		// again.
		closeVideoTimer();
		
	}	
	
	/**
	 * Formats seconds as hh:mm:ss; for example 3725 gives hours 01 with 125 left, minutes 02 with
	 * 5 left, and so "01:02:05".
	 */
	private String intToDate(int timer){
		String h="00";
		String m="00";
		String s="00";
		if(timer>=3600){
			h = String.format("%02d", timer/3600);
			timer %=3600;
		}
		if(timer>=60){
			m = String.format("%02d", timer/60);
			timer %=60;
		}
		s = String.format("%02d", timer);
		return h+":"+m+":"+s;
		
	}	
	private synchronized void getVideoTimer(){
		if (t==null)
			t = new Timer();
		TimerTask tt = new TimerTask() {
			
			@Override
			public void run() {	
				// Runs on the Timer thread, so the UI update goes through runOnUiThread in
				// renewCurrentTime.
				gl_getFrameresult = stepFrame();							
				gl_currTime = currentTime();				
				renewCurrentTime(gl_currTime);						
				Log.d("Allen", "current  time ="+gl_currTime);		
				// A 0 result ends playback; the task cancels its own timer from inside run.
				if(gl_getFrameresult==0){
					closeVideoTimer();
				}
			}
		};
		// show the stop icon while playing
		setStopPic();
		// The first tick comes after 10 ms, then one every 40 ms.
		t.scheduleAtFixedRate(tt, 10, GET_FRAME_TIMER);
		isplay = true;
	}
	
	private void renewCurrentTime(final int x){
		runOnUiThread(new Runnable(){
		@Override
		public void run() {
			if(sb!=null)
			sb.setProgress(x);
			if(now_time!=null)
			now_time.setText(intToDate(x)+"/");				
		}
		});		
	}
	private void setPlayPic(){
		runOnUiThread(new Runnable(){
			public void run() {
				if(play_btn!=null)
					play_btn.setBackgroundResource(R.drawable.play);
			}
		});	
	}
	private void setStopPic(){
		runOnUiThread(new Runnable(){
			public void run() {
				if(play_btn!=null)
					play_btn.setBackgroundResource(R.drawable.stop1);
			}
		});	
	}
	private synchronized void closeVideoTimer(){
		if(t!=null){
		// A cancelled Timer cannot take new tasks, so the field is cleared and getVideoTimer
		// builds a fresh one on the next play.
		t.cancel();
		t =null;
		}
		isplay = false;
		setPlayPic();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the native decoder opened by decodeinit in onCreate.
		decodeClose();
		System.gc();
	}	
	@Override
	public synchronized void onStart() {
		super.onStart();
		// A full wake lock keeps the screen on while the activity is started.
		acquireWakeLock();
	
	}	
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
		closeVideoTimer();
	}
	
	private void acquireWakeLock() {
		// Acquired only when none is held, so repeated onStart calls do not stack locks.
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(this.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass()
					.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			// Cleared so that the next onStart acquires a new lock.
			mWakeLock = null;
		}
	}	
	
	public native static int decodeinit(String path);
	public native static int stepFrame();
	public native static int decodeClose();
	public native static int currentTime();

	public native static void seekTime(int time);

	public native static double duration();

	public native static int getHeigth();
	
	public native static int getWidth();

	static {
		// If loading fails, only a message is printed and the class still loads; any later native
		// call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("SonixLive");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("loadLibrary(SonixLive)," + e.getMessage());
		}
	}


}
