/*
 * Worker thread that opens one TCP connection to the device and streams audio to it in fixed
 * 320-byte frames. Another thread hands over audio with setBuffer, which copies the data and
 * raises the bSending flag. The run loop, kept alive by bRunning, picks up the buffer, clears the
 * flag and writes the buffer's first 640 bytes as two frames. Connect and write failures are
 * reported to the owner's Handler as MSG_TYPE_ERROR_CODE messages, and the socket is shut down and
 * closed when the loop ends.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPSendThread  extends Thread
{
	/**
	 * Despite its UDP name, TARGET_UDP_PORT is the TCP port that run connects to.
	 */
	final public int SOURCE_UDP_PORT = 30866;
	final public int TARGET_UDP_PORT = 30866;

	public final int UDP_MODE_SEND 		= 0x80;
	public final int UDP_MODE_ACK		= 0x81;
	public final int UDP_MODE_IMAGE		= 0x40;
	public final int UDP_MODE_MESSAGE	= 0x41;
	
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	
	public static final int ERRCODE_OK = 0;
	public static final int ERRCODE_CONNECT_FAIL = 1;
	public static final int ERRCODE_SEND_FAIL = 2;
	public static final int ERRCODE_GET_FAIL = 3;
	
	/**
	 * Must be set true with setRunning before run reaches its loop; once it is false the loop ends
	 * and the socket is closed.
	 */
	public volatile boolean bRunning = false;

	Socket cmdtcpSocket = null;
	Socket datatcpSocket = null;
	OutputStream ops;
	InputStream ips;
	int targetPORT;
	int sourcePORT;
	String	targetIP;
	String	sourceIP;

	Handler mHandler = null;
	 
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = null;
	byte[] Databuffer	= null;
	byte[] Cmdbuffer	= null;
	byte[] Listenbuffer	= null;
	boolean mbBroadcast = false;
	boolean is_close;
	boolean connect_ok = false;
	boolean send_ok = false;
	boolean new_socket_ok;

	DatagramSocket datagramSocket;
	DatagramPacket packet;
	/**
	 * Written by setBuffer on the caller's thread and read by run; volatile makes the new array
	 * reference visible to run.
	 */
	volatile byte[] audio;
	 
	int mSendLen = 0;
	int mErrorCode = 0;
	volatile boolean bSending;

	public void setBuffer(boolean bSending, byte[] data) {
		// Copies data so the caller can reuse its array; audio is assigned before the volatile
		// bSending write, so run never sees the flag without the new buffer. data must hold at
		// least 640 bytes for the burst in run.
		audio = new byte[data.length];
		System.arraycopy(data, 0, audio, 0, audio.length);
		this.bSending = bSending;
	}
	 
	public void PostErrorMessage( int nErrorCode )
	{
		// Needs a non-null handler; the code travels under the ErrorCode bundle key.
		Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
		Bundle data = new Bundle();
		data.putInt("ErrorCode", nErrorCode);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	public void PostStatusMessage( int nStatus )
	{
		Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
		Bundle data = new Bundle();
		data.putInt("Status", nStatus);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	TCPSendThread(Handler handler)
	{
		mHandler = handler;
		Databuffer = new byte[mSendLen];
		Cmdbuffer = new byte[11];
		Listenbuffer = new byte[7];
	}

	public void setRunning(boolean bRun){
		bRunning = bRun;
	}

	public void run()
	{
		try {
			 
				datatcpSocket = new Socket();
			  		// The host comes from the device.ip system property, with a built-in default
			  		// when that property is unset.
			  		datatcpSocket.connect(new InetSocketAddress(System.getProperty("device.ip", "192.168.123.1"), TARGET_UDP_PORT));

				// Sets a 1000 ms read timeout; disabling Nagle lets each small frame leave at once
				// instead of waiting to be merged with the next.
				datatcpSocket.setSoTimeout(1000);
			  	datatcpSocket.setTcpNoDelay(true);
				Log.e("Robin", "TCP new datatcpSocket OK");
				new_socket_ok = true;

			} catch (IOException e1) {
				e1.printStackTrace();
				PostErrorMessage(ERRCODE_CONNECT_FAIL);
				// On connect failure the loop is skipped, but closeSocket still runs on the
				// unconnected socket and its errors are caught and printed.
				bRunning = false;
			}

		// Frame size in bytes; two frames make up the 640-byte burst.
		int frame=320;
		byte[] single_frame = new byte[frame];
		
		 while( bRunning ){

    		if( bSending && audio != null )
    		{

				// Cleared before the burst, so a setBuffer call during it is sent by the next pass.
				bSending = false;
				byte[] burst = audio;
				// send the first 640 bytes of the audio buffer as two frames
				for(int i=0; i <640; i += frame){
					System.arraycopy(burst, i, single_frame, 0, frame);
					Send( datatcpSocket, single_frame);
				}
			 
    		}
    	 }

		closeSocket();
    }

	int i=0;
	/**
	 * A write error is posted as ERRCODE_SEND_FAIL.
	 */
	void Send( Socket datatcpSocket , byte [] data ) {
		 try {
			 // Failures are reported per frame, so one burst can post ERRCODE_SEND_FAIL twice, and
			 // the loop keeps running afterwards.
			 ops = datatcpSocket.getOutputStream();
			  ops.write(data);

			 ops.flush();

		} catch (IOException e) {

			 e.printStackTrace();
			 PostErrorMessage(ERRCODE_SEND_FAIL);
			 return;
		}

		Log.e("Robin", "datatcpSocket Send OK");
	}

	void closeSocket(){
		try {
			// Shutting down output first sends end-of-stream to the device before close; errors in
			// either step are only printed.
			datatcpSocket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			datatcpSocket.close();
			datatcpSocket = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}



}
