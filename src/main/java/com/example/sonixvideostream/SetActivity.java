/*
 * Activity screen that reads a device's configuration from a reply buffer, shows it in editable
 * fields, and writes the edited values back as a byte command. On resume it starts a
 * UDPCMDListenThread bound to msetHandler with the fixed request getsetbuffer. The handler's
 * MSG_TYPE_DEVICE_SET case fills the form and records the reply length in CMDlength, and its
 * MSG_TYPE_ERROR_CODE case reports the result of a send. The send button checks the fields and
 * calls SendCommand, which packs them into the shared command array in one of two layouts chosen
 * by CMDlength and passes the result to SendCmd. The MAC-suffix switch, the MAC length spinner and
 * the handler share ssid_string, macAdd and id to build the name shown in mssidEdit.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.newbright.dashcam.R;

import java.util.Arrays;
import java.util.List;

/**
 * All state lives in plain fields: the form views, the command array and the values read from the
 * latest reply. The click listeners and the handler share these fields, and all of them run on the
 * main thread.
 */
public class SetActivity extends Activity {
	
	/**
	 * Preferences store named UserInfo. onCreate reads defaults from it, and the handler writes
	 * the WiFiKey entry when a reply carries a key or a send is confirmed.
	 */
	private SharedPreferences Info;
	String     ssid, channel, devicessid, wifiKeyString;
	boolean	   display = true, connect = false, heartbeat = true, filter = false;
	int 	   uart, rate1, rate2, rate3, sendCMD = 0, error = 0;
	int 	   icType = 0;
	String     threshold0, threshold1;
	/**
	 * Values compared with the ErrorCode integer carried by MSG_TYPE_ERROR_CODE messages; the
	 * handler ignores any other value.
	 */
	public static final int ERRCODE_CONFIG_FAIL = 0;
	public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_TIMEOUT = 16;
	
	EditText   mssidEdit, muartEdit, mthresholdEdit0;
	EditText   mthresholdEdit1, mlevelEdit1, mlevelEdit2, mlevelEdit3;
	EditText   mchannelEdit, mssidNameEdit, flyCtrlEdit, appkeyEdit;
	EditText   mreservedEdit1,mreservedEdit2,mreservedEdit3,mreservedEdit4,mreservedEdit5;
	EditText   sendCMDtime;
	RadioButton mfilternoRadio,mfilteryesRadio,mnoRadio,myesRadio, mmanuallyRadio, mautomaticRadio, mrandomRadio;
	RadioButton fiftyRadio, sixtyRadio, m7300Radio, m7312Radio;
	RadioButton mlastRadio,mblackRadio;
	Bundle     bundle;
	Spinner    spinner, spinner_mac_length;
	ArrayAdapter<String> gl_MacLengthList;
	ImageView  mImgSet, mImgStart;
	ImageView  msendImgView, mdelImgView, mSwitchMacImgView, mSwitchChannelImgView;
	WifiAdmin  wifi;
	
	
	Handler msetHandler = null;
	UDPSendThread   mUDPSendThread = null;
	UDPCMDListenThread mUDPCMDListenThread = null;
	
    /**
     * Message codes handled by msetHandler: 7000 carries a device reply under the DeviceData key,
     * and 4 carries an ErrorCode result.
     */
    public final int MSG_TYPE_ERROR_CODE             = 4;
    public final int MSG_TYPE_DEVICE_SET         	 = 7000;

	/**
	 * Length of the last device reply. It stays 0 until a reply arrives, so a send before then
	 * takes the short-layout path of SendCommand (the below-70 case).
	 */
	int CMDlength;

	/**
	 * Fixed request handed to the listener thread in onResume.
	 */
	byte[] getsetbuffer={0x42,0x02};
	/**
	 * Switch states that become flag bits 4 and 8 of byte 35 in the long-layout command; they are
	 * read back from the same byte of a reply.
	 */
	boolean gl_bSwitchMac = false;
	boolean gl_bSwitchChannel = false;
	boolean gl_bEngineeringMode = false;
    int id = 0;
    String ssid_string ="";
    String macAdd ="";
    String keyString = "";
    EditText wifiKey;
    TextView text_dev_config;

	/**
	 * Position p holds the value 2*p, which is what goes into command byte 51, and p is also the
	 * number of trailing MAC bytes appended to the SSID.
	 */
	private String[] MacLength = {"0", "2","4","6","8","10","12"};
	
	private AdapterView.OnItemSelectedListener SpinnerMacLengthItemSelectListener =
			new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int id, long arg3) {

                    // The position is stored in the shared id field, so the MAC switch listener
                    // and the handler use the same suffix length.
                    SetActivity.this.id = id;
                    if(SetActivity.this.id !=0){
                        // Position 3 gives byte value 6, the same number shown in that entry.
                        command[51] = (byte) ((SetActivity.this.id) * 2);

                        // macAdd holds 12 hex digits, and keeping its last id*2 digits appends id
                        // bytes. With macAdd a1b2c3d4e5f6 and id 2, substring(8) gives e5f6 and
                        // the name becomes ssid_string plus _e5f6. The length check skips this
                        // until a long reply has filled macAdd.
                        if(gl_bSwitchMac && macAdd.length() > 0)
                            mssidEdit.setText(ssid_string + "_" + macAdd.substring((6 - SetActivity.this.id)*2));
                    }
                    else{
                        // Position 0 means no suffix: byte 51 is cleared and, if the switch is on,
                        // the plain name is shown.
                        command[51] = (byte) (0);

                        if(gl_bSwitchMac)
                            mssidEdit.setText(ssid_string);
                    }
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};


    long gl_PreClickTime = 0;
    int  gl_DebugClickCount = 0;        // Count for clicking 4 times quickly then toggle engineering mode

    /**
     * Clicks on text_dev_config less than one second apart raise the count, and a slower click
     * resets it to 0. The first click counts as 1 because gl_PreClickTime starts at 0, so the
     * first toggle takes four quick clicks. The count is not reset on reaching 4, so a later
     * toggle needs a pause click to reset it and then four quick clicks. Each toggle shows or
     * hides layoutReversed.
     */
    private View.OnClickListener imgBtnEngineeringModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            long currentClickTime = System.currentTimeMillis();

            if (gl_PreClickTime == 0) {
                gl_PreClickTime = currentClickTime;
            }

            if ((currentClickTime - gl_PreClickTime) < 1000) {
                gl_DebugClickCount++;
            } else {
                gl_DebugClickCount = 0;
            }

            gl_PreClickTime = currentClickTime;

            // Engineering Mode
            if (gl_DebugClickCount == 4) {

                gl_bEngineeringMode = !gl_bEngineeringMode;

                if (gl_bEngineeringMode) {
                    layoutReversed.setVisibility(View.VISIBLE);
                } else {
                    layoutReversed.setVisibility(View.GONE);
                }
            }
        }

    };
	
	View layoutReversed;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_set);
		// onCreate does not copy the values loaded here into the views; the views are filled from
		// a device reply in msetHandler.
		Info = getSharedPreferences("UserInfo", MODE_PRIVATE);
	   
	    ssid = Info.getString("SSID", "SNC7300-AP-SA2");
	    channel = Info.getString("Channel", "6");
	    display = Info.getBoolean("Display", true);
	    connect = Info.getBoolean("Connect", false);
	    heartbeat = Info.getBoolean("HeartBeat", true);
	    uart = Info.getInt("UART", 0);
	    threshold0 = Info.getString("THRESHOLD0", "400");
	    threshold1 = Info.getString("THRESHOLD1", "2");
	    rate1 = Info.getInt("Rate1", 30);
	    rate2 = Info.getInt("Rate2", 40);
	    rate3 = Info.getInt("Rate3", 50);
	    sendCMD = Info.getInt("sendCMD", 50);
	    icType = Info.getInt("icTYPE", 0);	
	    filter = Info.getBoolean("Filter", false);
        wifiKeyString = Info.getString("WiFiKey", "");
	    
        text_dev_config = (TextView) findViewById(R.id.text_dev_config);
        // Taps on the device-config label feed the engineering-mode click counter.
        text_dev_config.setOnClickListener(imgBtnEngineeringModeClickListener);

	    mssidEdit = (EditText) findViewById(R.id.ssid);
	    mssidNameEdit = (EditText) findViewById(R.id.ssid_name);
	    mchannelEdit = (EditText) findViewById(R.id.channel);
	    muartEdit = (EditText) findViewById(R.id.uart);
	    mthresholdEdit0 = (EditText) findViewById(R.id.threshold0);
	    mthresholdEdit1 = (EditText) findViewById(R.id.threshold1);
	    mlevelEdit1 = (EditText) findViewById(R.id.level1);
	    mlevelEdit2 = (EditText) findViewById(R.id.level2);
	    mlevelEdit3 = (EditText) findViewById(R.id.level3);
	    flyCtrlEdit = (EditText) findViewById(R.id.flyctrl);
	    appkeyEdit = (EditText) findViewById(R.id.appkey);
	    mreservedEdit1 = (EditText) findViewById(R.id.reserved1);
	    mreservedEdit2 = (EditText) findViewById(R.id.reserved2);
	    mreservedEdit3 = (EditText) findViewById(R.id.reserved3);
	    mreservedEdit4 = (EditText) findViewById(R.id.reserved4);
	    mreservedEdit5 = (EditText) findViewById(R.id.reserved5);
	    fiftyRadio = (RadioButton) findViewById(R.id.fiftyHz);
	    sixtyRadio = (RadioButton) findViewById(R.id.sixtyHz);
        // Section whose visibility the engineering-mode click counter toggles.
        layoutReversed = findViewById(R.id.layoutSetup4);

		msendImgView = (ImageView)findViewById(R.id.send);
		msendImgView.setOnClickListener(imgBtnSendClickListener);
		mdelImgView  = (ImageView)findViewById(R.id.del);
		mdelImgView.setOnClickListener(imgBtnDelClickListener);
        mSwitchMacImgView = (ImageView)findViewById(R.id.img_switch_mac);
        mSwitchMacImgView.setOnClickListener(imgBtnSwitchMacClickListener);
        mSwitchChannelImgView = (ImageView)findViewById(R.id.img_switch_channel);
        mSwitchChannelImgView.setOnClickListener(imgBtnSwitchChannelClickListener);

        spinner_mac_length = (Spinner) findViewById(R.id.spinner_mac_length);
        //取得ArrayAdapter物件
        gl_MacLengthList = new ArrayAdapter<String>
				(this, android.R.layout.simple_spinner_item, MacLength);

		gl_MacLengthList.setDropDownViewResource
				(android.R.layout.simple_spinner_dropdown_item);

        spinner_mac_length.setAdapter(gl_MacLengthList);

		spinner_mac_length.setOnItemSelectedListener
				(SpinnerMacLengthItemSelectListener);

        wifiKey = (EditText) findViewById(R.id.wifipwd);

		// The handler must exist before onResume passes msetHandler to the listener thread; the
		// activity lifecycle runs onCreate first.
		CreateMessageHandler();

		    
	}
	
	
	
	@Override
    protected void onResume() {
	super.onResume();
	// Cleared because the reply handler appends each SSID byte to ssid_string; without this, a
	// second reply after returning to the screen would show the name twice.
	ssid_string = "";
    // A new listener thread starts only when none exists or the previous one has ended, so
    // repeated resumes do not stack threads. It is given getsetbuffer and bound to msetHandler.
    if (mUDPCMDListenThread == null || !mUDPCMDListenThread.isAlive())
    {
        mUDPCMDListenThread = new UDPCMDListenThread(msetHandler);
        mUDPCMDListenThread.setSending(true, false,getsetbuffer);
        mUDPCMDListenThread.setRunning(true);
        mUDPCMDListenThread.start();
    }
    
  }
    
    
    
	
	//command
	byte[] command = new byte[103];
    
    /**
     * Packs the form into the 103-byte command array and passes it to SendCmd. In both layouts
     * byte 0 is the tag and bytes 1-32 hold the SSID; the rest depends on CMDlength. Below 70 a
     * 64-byte short command is sent; otherwise the whole array goes out in the long layout.
     * Because the array is a field, bytes not written on a given call keep their values from
     * earlier sends.
     */
    void SendCommand(){
    	ssid = mssidNameEdit.getText().toString();        
    	byte[] ssidBuffer = ssid.getBytes();
		// The SSID is limited to the 32 bytes from offset 1 to 32. The byte count is what is
		// checked, so a multibyte character uses more than one of them.
		if(ssidBuffer.length > 32){
			Toast.makeText(getApplicationContext(), "SSID to long", Toast.LENGTH_SHORT).show();
        	return;
		}

		command[0] = 1;         // tag id
		Arrays.fill(command, 1, 33, (byte) 0);  // no length byte in the short command: clear the old SSID
		System.arraycopy(ssidBuffer, 0, command, 1, ssidBuffer.length);  // ssid value

		// Integer.valueOf throws NumberFormatException on non-numeric text; the send listener only
		// checks that the field is not empty.
		int channel_setting = Integer.valueOf(mchannelEdit.getText().toString());
		
		// Short layout: channel at 33, display flag at 34, three rates at 35-37, then the
		// thresholds and the UART value as little-endian pairs at 38-43.
		if(CMDlength < 70){
            command[33] = (byte)channel_setting;          
            if(display)
            {
                command[34] = 1;               
            } 	
            else
            {
                command[34] = 0;               
            }
            rate1 = Integer.valueOf(mlevelEdit1.getText().toString());
            command[35] = (byte)rate1;
            rate2 = Integer.valueOf(mlevelEdit2.getText().toString());
            command[36] = (byte)rate2;
            rate3 = Integer.valueOf(mlevelEdit3.getText().toString());
            command[37] = (byte)rate3;

            // Low byte first: 400 is 0x0190, giving byte 38 = 0x90 and byte 39 = 0x01. Values
            // outside -32768..32767 make parseShort throw.
            short threshold0Value = Short.parseShort(mthresholdEdit0.getText().toString());
            command[38] = (byte) (threshold0Value & 0xFF);
            command[39] = (byte) (threshold0Value >> 8 & 0xFF);
            short threshold1Value = Short.parseShort(mthresholdEdit1.getText().toString());
            command[40] = (byte) (threshold1Value & 0xFF);   
            command[41] = (byte) (threshold1Value>> 8 & 0xFF); 
            command[42] = (byte) (Integer.valueOf(muartEdit.getText().toString()) & 0xFF);
            command[43] = (byte) (Integer.valueOf(muartEdit.getText().toString())>> 8 & 0xFF);  
            
    		// 16-bit sum of bytes 0-61 read as unsigned, stored low byte first at 62-63. The
    		// largest possible sum is 62*255 = 15810, so it always fits in 16 bits.
    		int checksum=0;
    		for(int i = 0; i < 62; i++)
    			checksum += (command[i] & 0xFF);
    		command[62] = (byte) (checksum & 0xFF); 
    		command[63] = (byte) (checksum >> 8 & 0xFF);
    		// Only the first 64 bytes go out in this layout.
    		byte[] bufferCMD = new byte[64];
    		System.arraycopy(command, 0, bufferCMD, 0, 64);
    		SendCmd(bufferCMD);
            return;
		}


        // Long layout: unlike the short one it carries the SSID byte count at 33, and every later
        // field sits one byte further on.
        command[33] = (byte)ssidBuffer.length;
        command[34] = (byte)channel_setting;
        // Flags byte 35 starts as 4 for the MAC switch or 0 without it, then adds 8 for the
        // channel switch and 16 when sixtyRadio is checked. With the MAC switch and sixtyRadio on
        // it is 4 + 16 = 20. The handler tests the same bits.
        if(gl_bSwitchMac)
            command[35] = (byte) 4;
        else
            command[35] = (byte) 0;

        if(gl_bSwitchChannel)
            command[35] = (byte) (command[35] + 8);
		
		if(sixtyRadio.isChecked())
			command[35] = (byte) (command[35]+16);

        rate1 = Integer.valueOf(mlevelEdit1.getText().toString());
		command[36] = (byte)rate1;
        rate2 = Integer.valueOf(mlevelEdit2.getText().toString());
        command[37] = (byte)rate2;
		rate3 = Integer.valueOf(mlevelEdit3.getText().toString());
		command[38] = (byte)rate3;
		
		short threshold0Value = Short.parseShort(mthresholdEdit0.getText().toString());
		command[39] = (byte) (threshold0Value & 0xFF);
		command[40] = (byte) (threshold0Value >> 8 & 0xFF);
		short threshold1Value = Short.parseShort(mthresholdEdit1.getText().toString());
		command[41] = (byte) (threshold1Value & 0xFF);   
		command[42] = (byte) (threshold1Value>> 8 & 0xFF); 
		command[43] = (byte) (Integer.valueOf(muartEdit.getText().toString()) & 0xFF);
		command[44] = (byte) (Integer.valueOf(muartEdit.getText().toString())>> 8 & 0xFF);

        // These fields are checked only in the long layout. By this point bytes 33-44 of command
        // have already been rewritten, and a return here sends nothing.
        if(mreservedEdit1.length() == 0 || mreservedEdit2.length() == 0 || mreservedEdit3.length() == 0
                || mreservedEdit4.length() == 0 || mreservedEdit5.length() == 0 || flyCtrlEdit.length() == 0) {
            Toast.makeText(getApplicationContext(), "Please enter Fly control id and Reserved !! ", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each value keeps only its low 8 bits, so 300 is stored as 44. The values go to bytes
        // 52-56, and the fly id goes to 59.
        int appkey0 = Integer.valueOf(mreservedEdit1.getText().toString());
        command[52] = (byte)appkey0;
        int appkey1 = Integer.valueOf(mreservedEdit2.getText().toString());
        command[53] = (byte)appkey1;
        int appkey2 = Integer.valueOf(mreservedEdit3.getText().toString());
        command[54] = (byte)appkey2;
        int appkey3 = Integer.valueOf(mreservedEdit4.getText().toString());
        command[55] = (byte)appkey3;
        int appkey4 = Integer.valueOf(mreservedEdit5.getText().toString());
        command[56] = (byte)appkey4;
        int flyid = Integer.valueOf(flyCtrlEdit.getText().toString());
        command[59] = (byte)flyid;
		
			
		// The checksum over bytes 0-61 is written only when the last reply length is 71 to 79;
		// otherwise bytes 62-63 keep what they held before.
		if(70 < CMDlength && CMDlength <80){
    		int checksum=0;
    		for(int i = 0; i < 62; i++)
    			checksum += (command[i] & 0xFF);
    		command[62] = (byte) (checksum & 0xFF); 
    		command[63] = (byte) (checksum >> 8 & 0xFF);
    	}

        // The key bytes go at offset 73 (33 + 40) and their count goes at byte 99. The send
        // listener accepts keys of 5 or 13 characters or none; with none, nothing is copied and
        // byte 99 becomes 0.
        byte[] wifiPwdBuffer = wifiKey.getText().toString().getBytes();
        System.arraycopy(wifiPwdBuffer, 0, command, 33+40, wifiPwdBuffer.length);  // wifi key value
        command[99] = (byte)(wifiPwdBuffer.length);

        // The whole 103-byte array is sent in this layout, including bytes 100-102, which
        // SendCommand never writes.
        SendCmd(command);
		       

	}          
   
    /**
     * Each call builds and starts a new UDPCMDListenThread bound to msetHandler with cmd as its
     * buffer, replacing the reference held in the field. An earlier thread is not stopped here.
     */
    public void SendCmd(byte[] cmd)
	{
		mUDPCMDListenThread = new UDPCMDListenThread(msetHandler);
        mUDPCMDListenThread.setRunning(true);
		mUDPCMDListenThread.setSending(true, false,cmd);
        mUDPCMDListenThread.start();	        		
	       			
	}
    /**
     * Returns true only when the current Wi-Fi SSID equals deviceSsid and the Wi-Fi network
     * reports connected. WifiInfo.getSSID wraps a UTF-8 name in double quotes, so when there is a
     * leading quote the first and last characters are dropped: "Cam" becomes Cam.
     */
    private boolean isConnectToDevice(String deviceSsid)
    {
        WifiManager wifi_service = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
        String connWifiSSID = wifiInfo.getSSID();
        boolean bIsWifiConn = false;

        if(connWifiSSID != null)
        {
            // An empty SSID string counts as no match.
            if(connWifiSSID.equals(""))
                return false;

            if(connWifiSSID.substring(0, 1).equals("\"") == true)
                connWifiSSID = connWifiSSID.substring(1, connWifiSSID.length() - 1);

            if(connWifiSSID.equals(deviceSsid) == true)
            {
                ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                bIsWifiConn = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
        }

        return bIsWifiConn;
    }

   private boolean is_connect(){
       return isConnectToDevice(devicessid);
    }

   /**
    * Reads the target name from mssidEdit and looks for an exact match in the results of the last
    * Wi-Fi scan; no new scan is started. If the name is found, it makes the WifiAdmin calls with
    * that name and an empty second argument, then checks the connection once with no wait, so the
    * result reflects the state at that moment. If the name is not found, a toast reports it and
    * false is returned.
    */
   public boolean ConnectToDevice(){

       boolean bResult = false;

       WifiManager wifi_service = (WifiManager)  getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       devicessid = mssidEdit.getText().toString();
       List<ScanResult> result = wifi_service.getScanResults();
       boolean findAP = false;
       
       for (ScanResult mScanResult : result ) {
           if(mScanResult.SSID.equals(devicessid)){
           	findAP = true;
           	break;
           }

        	
        }
        if(findAP){
        	wifi = new WifiAdmin(getApplicationContext()); 
         	wifi.disableNetwork(devicessid);
        	wifi.addNetwork(wifi.CreateWifiInfo(devicessid, "", 0));
        	if(is_connect()){
        		bResult = true;
        	} else {
        		bResult = false;
        	}
        }  else {
        	bResult = false;
    		Toast.makeText(getApplicationContext(), devicessid + " not found !!", Toast.LENGTH_SHORT).show();
        }
        
        return bResult;
		       
		          
	}
   
   /**
    * Checks the required fields in the order shown and names the first empty one in a toast, then
    * checks the key length before calling SendCommand. Emptiness is the only check, so a
    * non-numeric value reaches the parse calls in SendCommand.
    */
   private View.OnClickListener imgBtnSendClickListener = new View.OnClickListener() {

           @Override
           public void onClick(View arg0) {

               if(mssidNameEdit.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter SSID !! ", Toast.LENGTH_SHORT).show();
                   return;
               }
               if(mchannelEdit.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter Channel !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               if(muartEdit.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter UART Command latency !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               if(mthresholdEdit0.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter THRESHOLD0 !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               if(mthresholdEdit1.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter THRESHOLD1 !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               if(mlevelEdit1.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter Compression Rate level 1 !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               if(mlevelEdit2.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter Compression Rate level 2 !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               if(mlevelEdit3.length() == 0)
               {
                   Toast.makeText(getApplicationContext(), "Please enter Compression Rate level 3 !! ", Toast.LENGTH_SHORT).show();
                   return;
               }

               // An empty appkey field leaves keyString at its previous value.
               if(appkeyEdit.length() != 0)
                  keyString = appkeyEdit.getText().toString();

               if(wifiKey.length() != 0)
               {
                   // The key must be 0, 5 or 13 characters long; an 8-character key, for example,
                   // is refused with a toast.
                   if((wifiKey.length() == 5) || (wifiKey.length() == 13))
                   {

                   }
                   else
                   {
                       Toast.makeText(getApplicationContext(), "WiFi Key length is invalid. (Support: 0, 5, 13)", Toast.LENGTH_SHORT).show();
                       return;
                   }
               }

               SendCommand();

           }
   };

    /**
     * Closes the screen without sending.
     */
    private View.OnClickListener imgBtnDelClickListener = new View.OnClickListener() {

           @Override
           public void onClick(View arg0) {
               finish();
           }
    };

    /**
     * Turning the switch on shows the name with the MAC suffix when a length is chosen and a MAC
     * is known, and the plain name otherwise; turning it off clears mssidEdit. The flag reaches
     * the device only on the next long-layout send.
     */
    private View.OnClickListener imgBtnSwitchMacClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

          gl_bSwitchMac = !gl_bSwitchMac;

            if(gl_bSwitchMac) {
                if (id != 0 && macAdd.length() > 0)
                    mssidEdit.setText(ssid_string + "_" + macAdd.substring((6 - id) * 2));
                else
                    mssidEdit.setText(ssid_string);

                mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_on);
            }
            else
            {
                mssidEdit.setText("");

                mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_off);
            }
        }
    };

    /**
     * Toggles the flag that adds 8 to byte 35 of the next long-layout command; only the icon
     * changes here.
     */
    private View.OnClickListener imgBtnSwitchChannelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            gl_bSwitchChannel = !gl_bSwitchChannel;

            if(gl_bSwitchChannel)
                mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_on);
            else
                mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_off);
        }
    };

	/**
	 * Builds msetHandler on the calling thread's looper, which is the main thread in onCreate, so
	 * handleMessage can update views directly.
	 */
	public void CreateMessageHandler(){

        msetHandler = new Handler(){

            public void handleMessage(Message msg){
                 switch(msg.what){
                 // A device reply: CMDlength records its length, which decides both how the reply
                 // is read here and which layout SendCommand builds.
                 case MSG_TYPE_DEVICE_SET:
                     Bundle b=msg.getData();
                     byte[] buffer=b.getByteArray( "DeviceData" );
                     CMDlength =buffer.length;
                     if(CMDlength < 70) {
                         // The short layout has no SSID length and no flags byte, and its other
                         // fields sit one byte earlier: read it at the long layout's places.
                         byte[] shortBuffer = buffer;
                         // 45 bytes are enough for the fields read below, since the CMDlength > 72
                         // block is skipped for short replies.
                         buffer = new byte[45];
                         System.arraycopy(shortBuffer, 0, buffer, 0, 33);
                         // buffer[33] starts at 0 in the new array and counts SSID bytes up to the
                         // first zero byte or 32. For CamA followed by a zero byte it stops at 4.
                         while(buffer[33] < 32 && shortBuffer[1 + buffer[33]] != 0)
                             buffer[33]++;
                         buffer[34] = shortBuffer[33];
                         // The nine bytes 35-43 (three rates, two thresholds and the UART pair)
                         // move to 36-44. The short layout's byte 34 is not carried over, and
                         // buffer[35] stays 0, so every flag test below comes out off and
                         // fiftyRadio is checked.
                         System.arraycopy(shortBuffer, 35, buffer, 36, 9);
                     }

					 int ssidlength = (0x000000ff & buffer[33] ); //SSID length
		
					 int module_threshold0 = 0;
					 int module_threshold1 = 0;
					 int module_uartspeed  = 0;
					
					 // Pairs are little endian: 0x90 at 39 and 0x01 at 40 give 0x0190 = 400.
					 module_threshold0 = ((0x000000ff & buffer[40] )<< 8 ) + (0x000000ff & buffer[39] ); // THRESHOLD0
					 module_threshold1 = ((0x000000ff & buffer[42] )<< 8 ) + (0x000000ff & buffer[41] );   // THRESHOLD1
					 module_uartspeed  = ((0x000000ff & buffer[44] )<< 8 ) + (0x000000ff & buffer[43] );

                     // Each byte becomes one char and is appended to ssid_string, which onResume
                     // cleared. The name built here is also the base for the MAC suffix.
                     for(int i = 1;i<=ssidlength;i++)
                     {
                         ssid_string = ssid_string + ((char)buffer[i]);
                     }
                     mssidNameEdit.setText(ssid_string);

                     mchannelEdit.setText(String.valueOf(buffer[34]));

                     // Bits 4, 8 and 16 of the flags byte set the MAC switch, the channel switch
                     // and the sixtyRadio/fiftyRadio pair. Each state is set both ways, so a new
                     // reply overrides earlier values.
                     if((buffer[35] & (byte) 4) == 4) {
                         gl_bSwitchMac = true;
                         mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_on);
                     }
                     else {
                         gl_bSwitchMac = false;
                         mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_off);
                     }

                     if((buffer[35] & (byte) 8) == 8) {
                         gl_bSwitchChannel = true;
                         mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_on);
                     }
                     else {
                         gl_bSwitchChannel = false;
                         mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_off);
                     }

                     if((buffer[35] & (byte) 16) == 16){
                    	 sixtyRadio.setChecked(true);
                    	 fiftyRadio.setChecked(false);
                     } else {
                    	 sixtyRadio.setChecked(false);
                    	 fiftyRadio.setChecked(true);
                     }

                     muartEdit.setText(String.valueOf(module_uartspeed));
                     mthresholdEdit0.setText(String.valueOf(module_threshold0));
                     mthresholdEdit1.setText(String.valueOf(module_threshold1));
                     mlevelEdit1.setText(String.valueOf(buffer[36]));
                     mlevelEdit2.setText(String.valueOf(buffer[37]));
                     mlevelEdit3.setText(String.valueOf(buffer[38]));
                    

                     // Fields from offset 45 on exist only in long replies; shorter replies leave
                     // the MAC, the reserved values, the fly id and the key unchanged.
                     if(CMDlength > 72) {

                         flyCtrlEdit.setText(String.valueOf((0x000000ff & buffer[59])));

                         mreservedEdit1.setText(String.valueOf((0x000000ff & buffer[52])));
                         mreservedEdit2.setText(String.valueOf((0x000000ff & buffer[53])));
                         mreservedEdit3.setText(String.valueOf((0x000000ff & buffer[54])));
                         mreservedEdit4.setText(String.valueOf((0x000000ff & buffer[55])));
                         mreservedEdit5.setText(String.valueOf((0x000000ff & buffer[56])));

                         // The six bytes at 45-50 become 12 lowercase hex digits, which the suffix
                         // logic slices from the end.
                         macAdd =    String.format("%02x",(0x000000ff & buffer[45]))   + String.format("%02x",(0x000000ff & buffer[45+1])) +
                                     String.format("%02x",(0x000000ff & buffer[45+2])) + String.format("%02x",(0x000000ff & buffer[45+3])) +
                                     String.format("%02x",(0x000000ff & buffer[45+4])) + String.format("%02x",(0x000000ff & buffer[45+5]));

                         // Byte 51 holds twice the spinner position, so a value of 6 gives
                         // position 3. Selecting that position can also fire the spinner listener,
                         // which rebuilds the name the same way.
                         if(buffer[51] != 0)
                            id = buffer[51]/2;
                         else
                             id = 0;

                         spinner_mac_length.setSelection(id);

                         if((gl_bSwitchMac) && (id != 0))
                            mssidEdit.setText(ssid_string+"_"+macAdd.substring((6-id)*2));
                         else
                            mssidEdit.setText(ssid_string);

                         // wifi key length, little endian 32-bit at offset 99; a shorter reply has no key
                         if(CMDlength >= 103) {
                             // The key length is read as a little-endian 32-bit value at 99-102;
                             // SendCommand writes only byte 99 and leaves 100-102 at zero.
                             int len = (buffer[99+3] & 0xFF) << 24;
                                 len = len + (buffer[99+2] & 0xFF) * 65536;
                                 len = len + (buffer[99+1] & 0xFF) * 256;
                                 len = len + (buffer[99] & 0xFF);

                             // The key is used only when it fits between offset 73 and the end of
                             // the reply, which allows up to 30 bytes in a 103-byte reply. A value
                             // with the top bit set is negative and fails len > 0, so it changes
                             // nothing, and neither does a length that is too large.
                             if(len > 0 && len <= buffer.length - (33 + 40)) {
                                 byte[] destination = new byte[len];
                                 System.arraycopy(buffer, 33 + 40, destination, 0, len);
                                 String temp_wifi_pwd = new String(destination);
                                 // commit writes the preference synchronously before the field is
                                 // updated.
                                 Info.edit().putString("WiFiKey", temp_wifi_pwd).commit();
                                 wifiKey.setText(temp_wifi_pwd);
                             }
                             else if(len == 0)
                             {
                                 // A zero length clears both the stored key and the field.
                                 Info.edit().putString("WiFiKey", "").commit();
                                 wifiKey.setText("");
                             }
                         }
                     }

                     break;
                // Result of a send, read from the ErrorCode entry of the message data.
                case MSG_TYPE_ERROR_CODE:
                    int error=msg.getData().getInt("ErrorCode");
                    switch(error)
                    {
                    case ERRCODE_CONFIG_FAIL:
                        Toast.makeText(getApplicationContext(), "Config fail !!", Toast.LENGTH_SHORT).show();
                        break;
                    case ERRCODE_CONFIG_OK:
                        // The typed key is saved only on success, and then the screen closes.
                        Info.edit().putString("WiFiKey", wifiKey.getText().toString()).commit();
                        Toast.makeText(getApplicationContext(), "Config OK & Please reconnect wifi...", Toast.LENGTH_SHORT).show();
                        finish();

                        break;
                  case ERRCODE_CONFIG_TIMEOUT:
                        Toast.makeText(getApplicationContext(), "Config Timeout !!", Toast.LENGTH_SHORT).show();
                        break;
                    // Other codes are ignored without a toast.
                    default:

                        break;

                    }
                }
             }
          };
    }

}
