/*
 * Sends one fixed UDP payload to the device's target port every ms milliseconds for as long as the
 * running flag is set. The caller must call setRunning(true) before start(), otherwise the loop
 * exits at once. When the loop ends, the thread posts the send-finished status to the handler and
 * closes its socket.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * @file   HeartbeatThread.java
 * @brief  Periodically sends a heartbeat packet to the wifi server
 *
 */
public class HeartbeatThread extends Thread{
	public final static int ERRCODE_CMD_SEND_FINISH  = 0x10;
	public final static int ERRCODE_OK               = 0;
	public final static int ERRCODE_CONNECT_FAIL     = 1;
	public final static int ERRCODE_SEND_FAIL        = 2;
	public final static int ERRCODE_GET_FAIL        = 3;
    public final static int ERRCODE_CONFIG_FAIL        = 0;
	public final static int ERRCODE_CONFIG_OK       = 1;
	public final int SOURCE_UDP_PORT  = 13398;
	public final int TARGET_UDP_PORT  = 30864;
	public final int UDP_MODE_SEND    = 0x80;
	public final int UDP_MODE_ACK     = 0x81;
	public final int UDP_MODE_IMAGE   = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int MSG_TYPE_RESULT        = 1;
	public final int MSG_TYPE_SHOW_IMAGE    = 2;
	public final int MSG_TYPE_SHOW_MESSAGE  = 3;
	public final int MSG_TYPE_ERROR_CODE    = 4;
	public final int MSG_TYPE_SHOW_STATUS   = 5;
	/**
	 * Volatile, so setRunning(false) from another thread is seen by the loop; the stop takes
	 * effect after the current sleep ends.
	 */
	private volatile boolean bRunning = false;
	private DatagramSocket datagramSocket;
	private DatagramPacket packet;
	private Handler msetHandler = null;
	private int ms;
	private InetAddress mReceiverAddress = null;
	private byte[] buffer = null;

	HeartbeatThread(Handler set, byte[] buffer, int ms){
		msetHandler = set;
		// The payload is copied, so later changes to the caller's array do not alter what is sent.
		this.buffer = new byte[buffer.length];
		System.arraycopy(buffer, 0 , this.buffer, 0, this.buffer.length);
		this.ms = ms;
		Log.e("dashlog", "ms = " + this.ms);
	}
	
	public void setRunning(boolean run) {
		bRunning = run;
	}
	/**
	 * Posts a MSG_TYPE_SHOW_STATUS message with the code under "Status"; it does nothing without a
	 * handler.
	 */
	public void PostStatusMessage(final int i32StatusCode)
	{
		if(msetHandler == null)
			return;
		
		Message msg = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
		Bundle bundle = new Bundle();
		bundle.putInt("Status", i32StatusCode);
		msg.setData(bundle);
		
		msetHandler.sendMessage(msg);
	}
	@Override
	public void run(){
		try {
			// Uses the "device.ip" system property and falls back to a fixed default host when the
			// property is unset.
			mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		try {
			datagramSocket = new DatagramSocket();
			// The timeout only affects receives; this thread only sends.
			datagramSocket.setSoTimeout(500);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;
		}
		while(bRunning){
			// Creating a udp datapacket
			packet = new DatagramPacket(buffer, buffer.length,mReceiverAddress, TARGET_UDP_PORT);
			/* Sending data to server */
			if (packet != null) {
				try {
					datagramSocket.send(packet);
					Log.d("dashlog", "0x42 0x41");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// An interrupt only cuts the sleep short and the loop continues; only the running
				// flag stops it.
				sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The socket is always non-null here, because a failed creation returns before the loop.
		if(datagramSocket!=null){
			PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
			datagramSocket.close();
			Log.e("dashlog", "HeartBeat close");
		}
	}
}
