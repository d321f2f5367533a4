/*
 * Worker thread for a UDP command exchange with the device: it binds a local port and, while
 * bRunning holds, either sends the buffer handed over by setSending or waits for a reply. A send
 * goes out as up to five copies 50 ms apart; a send flagged as the end one stops the thread
 * afterwards, otherwise the thread falls back to receiving. Each received datagram is matched on
 * its first two bytes and turned into a status, error, key or data message for the owner's
 * Handler, after which the thread ends. Seven receive timeouts in a row end it with
 * ERRCODE_CONFIG_TIMEOUT, and the socket is closed on the way out.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPCMDListenThread extends Thread
{
	/**
	 * Local port the socket binds to; it is not final, so the owner can change it before the
	 * thread starts.
	 */
	public int SOURCE_UDP_PORT = 13398;
	final public int TARGET_UDP_PORT = 30863;
 
	public final int UDP_MODE_SEND 		= 0x80;
	public final int UDP_MODE_ACK		= 0x81;
	public final int UDP_MODE_IMAGE		= 0x40;
	public final int UDP_MODE_MESSAGE	= 0x41;
	public final int UDP_MODE_RESPONSE	= 0x42;
	
	
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	public final int MSG_TYPE_GET_DEVICEIP	= 6;

	
	/**
	 * Values that run posts through PostErrorMessage or PostStatusMessage, depending on which
	 * reply arrives.
	 */
	public static final int ERRCODE_CONFIG_OK = 1;
	public static final int ERRCODE_TYPE_7312 = 12;
	public static final int ERRCODE_CONFIG_FAIL = 0;
	public static final int ERRCODE_TYPE_7300 = 10;
	public static final int ERRCODE_SEND_AUDIO_OK = 7;
	public static final int ERRCODE_CONFIG_TIMEOUT = 16;
	public static final int ERRCODE_SOCKET_FAIL = 15;
	
	public final int MSG_TYPE_DEVICE_SET = 7000;
	public final int MSG_TYPE_DEVICE_KEY = 18;
	
	
	public  final int ERRCODE_OK = 0;
	public  final int ERRCODE_CONNECT_FAIL = 1;
	public  final int ERRCODE_SEND_FAIL = 2;
	public  final int ERRCODE_GET_FAIL = 3;
	public  final int ERRCODE_GET_MESSAGE = 4;
	
	private  DatagramSocket datagramSocket;
	

	private DatagramPacket packet;
	
	public volatile boolean bRunning = false;
	private Handler mHandler = null;
	
	 
	
	private byte[] sendbuffer = null;	
	private InetAddress mReceiverAddress = null;

	/**
	 * Switches run between send mode and receive mode; written by setSending or setStopSend on
	 * another thread.
	 */
	private volatile boolean mbSending = false;
	private boolean start_end = false;
	/**
	 * Count of consecutive receive timeouts; reset by any datagram that arrives.
	 */
	private int timeout = 0;

	public void PostStatusMessage( int nStatus )
	{
		// Status posts are dropped when no handler was given.
		if(mHandler == null)
		{
			return;
		}
		Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
		Bundle data = new Bundle();
		data.putInt("Status", nStatus);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	UDPCMDListenThread(Handler handler)
	{
		mHandler = handler;
	}
	
	public void setSending(boolean bSend, boolean send_end, byte[] buf){
		start_end = send_end;
		
		// Copies buf so later changes by the caller do not alter the packet; start_end is written
		// before the volatile mbSending write, so run sees both.
		sendbuffer = new byte[buf.length];
		for( int i=0;i<sendbuffer.length;i++ )
			sendbuffer[i] = buf[i];
		// set last, so the worker sees the new buffer with the flag
		mbSending = bSend;
	}

	public void setRunning(boolean bRun){
		bRunning = bRun;
	}

	/**
	 * Sets or clears the flag without touching the buffer, so passing true resends the last
	 * buffer.
	 */
	public void setStopSend(boolean bSend){
		mbSending = bSend;
	}

	public void PostErrorMessage( int nErrorCode )
	{
		Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
		Bundle data = new Bundle();
		data.putInt("ErrorCode", nErrorCode);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	public void PostDataMessage( byte[] bdata )
	{
		Message msg = mHandler.obtainMessage( MSG_TYPE_DEVICE_SET );
		Bundle data = new Bundle();
		data.putByteArray("DeviceData", bdata );
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	public void PostKeyMessage( byte[] bdata )
	{
		Message msg = mHandler.obtainMessage( MSG_TYPE_DEVICE_KEY );
		Bundle data = new Bundle();
		data.putByteArray("DeviceKey", bdata );
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	public void run()
	{
		// Receive buffer of 132 bytes, reused for every datagram; receive cuts a longer datagram
		// to this size.
		byte[] buf = new byte[130+2];

		try {
			// If the name cannot be resolved the address stays null and the error is only printed.
			mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
		} 
		catch (UnknownHostException e) 
		{
			e.printStackTrace();
		}
		
		try {
			datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
			// With this 500 ms timeout the loop rechecks bRunning and mbSending at least twice a
			// second, and seven timeouts in a row add up to about 3.5 s of silence.
			datagramSocket.setSoTimeout(500);	//setsoTimeout設置超時時間

		} catch (SocketException e1) {
			e1.printStackTrace();
			PostErrorMessage(ERRCODE_SOCKET_FAIL);
			// Without a socket the thread returns before the loop, so there is nothing to close.
			return;
			
		}

		while( bRunning ){
    		if( mbSending ){

    			// A new packet wraps the current sendbuffer on each pass, picking up the latest
    			// setSending call.
    			packet = new DatagramPacket(sendbuffer, sendbuffer.length,  mReceiverAddress , TARGET_UDP_PORT);

    			if(!start_end){
					 
					// Up to five copies 50 ms apart; mbSending is cleared on the first success so
					// the next pass receives, but the remaining copies still go out. A buffer
					// whose second byte is 100 stops after the first attempt, and if that attempt
					// failed, mbSending is still set and the next pass tries again.
					for( int i = 0; i < 5; i++ ){
						if (packet != null) {
							
							try {
								datagramSocket.send(packet);
								mbSending = false;
							} catch (IOException e) {
								 
								e.printStackTrace();
							}
							
							try {
								sleep(50);
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
						
						if( (sendbuffer[1] &0xFF)  == 100){
							break;
						}
						
						
					}
					
				}else{
					
					// End mode always makes five attempts and then leaves the loop whatever their
					// outcome.
					for( int i = 0; i < 5; i++ ){
						if (packet != null) {
							
							try {
								datagramSocket.send(packet);
								mbSending = false;
							} catch (IOException e) {
								 
								e.printStackTrace();
							}
						}
						
						try {
							sleep(50);
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
							
					}
					
					// the final packet has been sent, stop the thread
					break;
				}
			
    		}else{

    			// Receive mode: waits up to 500 ms for one datagram into buf.
    			packet = new DatagramPacket(buf, buf.length);

    			if (packet != null) {
    				

    				try {
						datagramSocket.receive(packet);
						timeout = 0;
					} catch (IOException e1) {
						 
						e1.printStackTrace();

						timeout++;
						// The seventh timeout in a row posts ERRCODE_CONFIG_TIMEOUT and ends the
						// thread; otherwise continue skips the matching, since no data arrived.
						if( timeout > 6 ){
							PostErrorMessage(ERRCODE_CONFIG_TIMEOUT);
							break;
						}

						continue;
					}
        			
    				timeout = 0;
        			 
        			// getData returns the whole 132-byte buffer; reply holds only the received
        			// length. PostKeyMessage gets the full buffer, PostDataMessage the trimmed
        			// copy.
        			byte[] data = packet.getData();
        			byte[] reply = new byte[packet.getLength()];
        			
        			System.arraycopy(data, 0, reply, 0, packet.getLength());

					// Every branch that matches posts one message and ends the thread; a datagram
					// matching none of them is ignored and the loop waits for the next one.
					if( ( (data[0] & 0xFF) == 67 ) && ( (data[1] &0xFF) == 200 ) ){
        				PostStatusMessage( ERRCODE_SEND_AUDIO_OK );
        				break;
        			}else if( ( (data[0] & 0xFF) == 67 ) && ( (data[1] &0xFF) == 201 ) ){
        				PostStatusMessage( ERRCODE_TYPE_7312 );
        				break;
        			}else if( ( (data[0] & 0xFF) == 67 ) && ( (data[1] &0xFF) == 224 ) ){

						// Passes buf itself, not a copy; since the loop ends at once, no later
						// receive overwrites it.
						PostKeyMessage(data);
        				break;
        			}else if( (data[0] & 0xFF) == 32 ){
        			 
        				// Any datagram whose first byte is 32 is passed on with only the received
        				// bytes.
        				PostDataMessage(reply);
        				break;
        			}
        			else if( ( (data[0] & 0xFF) == 67 ) && ( (data[1] &0xFF) == 16 ) ){
        				
        				// These two replies go out as error-code messages, not as status messages.
        				PostErrorMessage(ERRCODE_CONFIG_OK);
        				break;
        			}
        			else if( ( (data[0] & 0xFF) == 67 ) && ( (data[1] &0xFF) == 17 ) ){
        		
        				PostErrorMessage(ERRCODE_CONFIG_FAIL);
        				
        				break;
        			}
    			}
    			
    			 
    			
    			 
    		}
		}
		
		if( datagramSocket != null )
    		datagramSocket.close();
		
	}
}
