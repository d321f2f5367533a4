/*
 * Loads the connection and recording settings from the private "UserInfo" preferences into the
 * form when the screen is created. The send button writes the edited values back under the same
 * keys and then closes the screen. The delete button closes it without saving anything. Each radio
 * pair maps to one stored boolean: automatic sets Connect, queue sets Queue, and fill sets
 * RecordMethod to true. An empty app key is stored as "0" and shown again as an empty field.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.newbright.dashcam.R;

/**
 * @file   APPSetActivity.java
 * @brief  Settings screen for the Wi-Fi connection and recording options.
 *
 */
public class APPSetActivity extends Activity {
	/**
	 * Handle to the "UserInfo" preferences. onCreate only reads from it, and the send listener
	 * writes each key with its own edit and commit.
	 */
	private SharedPreferences Info;
	ImageView mImgStart, mImgSet;
	boolean display = true;
	EditText mssidEdit,mthresholdEdit0,mthresholdEdit1,mchannelEdit,sendCMDtime,appSetKeyEdit,waitEdit;
	EditText muartEdit,mlevelEdit1,mlevelEdit2,mlevelEdit3;
	RadioButton mnoRadio,myesRadio,m7300Radio,m7312Radio,mautomaticRadio,mmanuallyRadio,
						mrandomRadio,mlastRadio,mfilteryesRadio,mfilternoRadio,mblackRadio,
						queueRadio, noqueueRadio, realRadio, fillRadio;
	TextView textAPP, wifiKey;
	ImageView msendImgView, mdelImgView;
	Spinner spinner;
	boolean connect = false;
	int sendCMD = 0, wait_time = 0;
	
	String ssid, threshold0, threshold1, channel, appKeyString;
	int uart, rate1, rate2, rate3;
	
	boolean heartbeat = true, haveQueue = true, recordmethod = false;
	public final static int ERRCODE_CONFIG_FAIL = 0;
	public final static int ERRCODE_CONFIG_OK = 1;
	byte[] command = new byte[64];

	Handler msetHandler = null;
	UDPSendThread mUDPSendThread = null;
    public final int MSG_TYPE_ERROR_CODE = 4;
	UDPCMDListenThread mUDPCMDListenThread = null;
	Bundle bundle;
	public  final static int        ERRCODE_CONFIG_TIMEOUT  = 0x10;
	private String wifiKeyString;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appset);

		Info = getSharedPreferences("UserInfo", MODE_PRIVATE);
		
		// Each default applies only while its key has never been saved. For example, a first
		// launch shows 50 in the send CMD field and 10000 in the wait field.
		ssid = Info.getString("SSID", "SNC7300-AP-SA2");
		connect = Info.getBoolean("Connect", false);
		sendCMD = Info.getInt("sendCMD", 50);
		haveQueue = Info.getBoolean("Queue", true);
		// RecordMethod defaults to true, so the fill radio is checked on first launch.
		recordmethod = Info.getBoolean("RecordMethod", true);
		// "0" stands for no key. onCreate turns it back into an empty field and the send listener
		// writes it for an empty field.
		appKeyString = Info.getString("APPSetKey", "0");
		wifiKeyString = Info.getString("WiFiKey", "");
		wait_time = Info.getInt("WaitTime", 10000);
		
		mssidEdit = (EditText)findViewById(R.id.appssid);
		mssidEdit.setText(ssid);

		textAPP = (TextView)findViewById(R.id.wificonnection);
		// The layout is inflated again on each onCreate, so the app name in parentheses is
		// appended only once per screen instance.
		textAPP.append("(" + getString(R.string.app_name) + ")");

		mautomaticRadio = (RadioButton)findViewById(R.id.automatic);
		mmanuallyRadio = (RadioButton)findViewById(R.id.manually);

		queueRadio = (RadioButton)findViewById(R.id.queue);
		noqueueRadio = (RadioButton)findViewById(R.id.noqueue);
		
		realRadio = (RadioButton)findViewById(R.id.real);
		fillRadio = (RadioButton)findViewById(R.id.fill);

		// Both radios of each pair are set explicitly, so one of them is checked whatever the
		// layout default is.
		if(connect){
			mautomaticRadio.setChecked(true);
			mmanuallyRadio.setChecked(false);			
		}
		else{
			mautomaticRadio.setChecked(false);
			mmanuallyRadio.setChecked(true);
		}
		
		if(haveQueue){
			queueRadio.setChecked(true);
			noqueueRadio.setChecked(false);
		}else{
			queueRadio.setChecked(false);
			noqueueRadio.setChecked(true);
		}
		
		// The meaning is inverted against the radio order: true checks fill and false checks real.
		if(recordmethod){
			realRadio.setChecked(false);
			fillRadio.setChecked(true);
		}else{
			realRadio.setChecked(true);
			fillRadio.setChecked(false);
		}

		sendCMDtime = (EditText)findViewById(R.id.sendCMDtime);
		// A stored value of 0 leaves the field as the layout defines it instead of showing "0".
		if(sendCMD != 0){
			sendCMDtime.setText(String.valueOf(sendCMD));
		}
		
		waitEdit = (EditText)findViewById(R.id.waittime);
		if(wait_time != 0){
			waitEdit.setText(String.valueOf(wait_time));
		}

		msendImgView = (ImageView) findViewById(R.id.send);
		msendImgView.setOnClickListener(imgBtnSendClickListener);
		
		mdelImgView = (ImageView) findViewById(R.id.del);
		mdelImgView.setOnClickListener(imgBtnDelClickListener);
		
		appSetKeyEdit = (EditText) findViewById(R.id.appsetkey);
		
		// A key the user actually typed as "0" is indistinguishable from no key and also shows
		// empty.
		if(appKeyString.equals("0")){
			appSetKeyEdit.setText("");
		}else{
			appSetKeyEdit.setText(appKeyString);
		}
		wifiKey = (TextView) findViewById(R.id.wifisetkey);
		// The Wi-Fi key is only displayed here; the send listener never writes WiFiKey.
		wifiKey.setText(wifiKeyString);
	}
	
	/******* Button onClick *******/
	/******* sendImgView *******/
	private View.OnClickListener imgBtnSendClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An empty SSID field keeps the previously stored SSID rather than saving an empty
			// one.
			if(mssidEdit.length() != 0){
				Info.edit().putString("SSID", mssidEdit.getText().toString())
				.commit();
			}
	
			// If neither radio is checked, connect keeps the value loaded in onCreate and that
			// value is saved again.
			if(mautomaticRadio.isChecked())
				connect = true;
			else if(mmanuallyRadio.isChecked())
				connect = false;
			if(connect)
				Info.edit().putBoolean("Connect", true).commit();
			else
				Info.edit().putBoolean("Connect", false).commit();

			// If neither radio is checked, both the field and the stored Queue key stay unchanged;
			// the same holds for RecordMethod below.
			if(queueRadio.isChecked()){
				haveQueue = true;
				Info.edit().putBoolean("Queue", true).commit();
			}else if(noqueueRadio.isChecked()){
				haveQueue = false;
				Info.edit().putBoolean("Queue", false).commit();
			}
			
			if(realRadio.isChecked()){
				recordmethod = false;
				Info.edit().putBoolean("RecordMethod", false).commit();
			}else if(fillRadio.isChecked()){
				recordmethod = true;
				Info.edit().putBoolean("RecordMethod", true).commit();
			}

			// This return happens after SSID, Connect, Queue and RecordMethod are committed. Those
			// changes persist, sendCMD, WaitTime and APPSetKey do not, and the screen stays open.
			if(sendCMDtime.length() == 0){
				Toast.makeText(getApplicationContext(), "Please enter Send CMD time !! ", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A number too large for an int, e.g. "3000000000", is refused like an empty field.
			try {
				Info.edit().putInt("sendCMD", Integer.valueOf(sendCMDtime.getText().toString())).commit();
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), "Please enter Send CMD time !! ", Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty wait field keeps the previously stored WaitTime.
			if(waitEdit.length() != 0){
				Info.edit().putInt("WaitTime", Integer.valueOf(waitEdit.getText().toString())).commit();
			}
			
			if(appSetKeyEdit.length() == 0){
				Info.edit().putString("APPSetKey", "0").commit();
			}
			else{
				Info.edit().putString("APPSetKey", appSetKeyEdit.getText().toString()).commit();
			}
			// The screen only closes once every key has been written.
			finish();
		}
	};
	/******* delImgView *******/
	private View.OnClickListener imgBtnDelClickListener = new View.OnClickListener() {
		// Closes without writing; edits made on the screen are discarded.
		public void onClick(View v) {
			finish();
		}
	};
	
}
