/*
 * Periodically broadcasts a fixed UDP payload on a background thread and reports progress to an
 * Android Handler. The constructor copies the payload and stores the interval. setRunning(true)
 * must be called before start(), because run() loops only while the volatile flag is set. Each
 * pass builds a packet for the broadcast address and target port, sends it only while the
 * activity's touch flag is set, then sleeps. Send failures and the final close are posted to the
 * handler as status messages.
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

public class UDPSendThread  extends Thread{

    /**
     * Copies data so later changes to the caller's array do not alter what is sent; a null array
     * throws here.
     */
    UDPSendThread(Handler handler, byte[] data, int interval){
        msetHandler = handler;
        buffer = new byte[data.length];
        System.arraycopy(data,0, buffer, 0, buffer.length);
        intervalMs = interval;
    }


    /**
     * Called from another thread to stop the loop. The flag is checked only at the top of each
     * pass, so the stop takes effect within about one interval.
     */
    public void setRunning(boolean running){
        this.bRunning = running;
    }

    public final int SOURCE_UDP_PORT = 13398;
    public final int TARGET_UDP_PORT = 30864;

    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;

    // message type
    public final int MSG_TYPE_RESULT = 0x01;
    public final int MSG_TYPE_SHOW_IMAGE = 0x02;
    public final int MSG_TYPE_SHOW_MESSAGE = 0x03;
    public final int MSG_TYPE_ERROR_CODE = 0x04;
    public final int MSG_TYPE_SHOW_STATUS = 0x05;

    // error code
    public static final int ERRCODE_OK = 0;
    public static final int ERRCODE_CONNECT_FAIL = 1;
    public static final int ERRCODE_SEND_FAIL = 2;
    public static final int ERRCODE_GET_FAIL = 3;
    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_FAIL = 0;

    public static final int ERRCODE_CMD_SEND_FINISH = 0x10;

    // run Thread mark
    private volatile boolean bRunning = false;

    private Handler msetHandler = null;
    private DatagramSocket datagramSocket;

    private InetAddress mReceiverAddress = null;
    private DatagramPacket packet;
    private byte[] buffer = null;
    private int intervalMs;

    // status
    public void PostStatusMessage(int  iStatus){
        if(null==msetHandler)
            return;

        Message msg = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", iStatus);
        msg.setData(b);
        msetHandler.sendMessage(msg);
    }

    // error code
    public void PostErrorMessage(int  iErrCode){
        if(null==msetHandler)
            return;

        Message msg = msetHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", iErrCode);
        msg.setData(b);
        msetHandler.sendMessage(msg);
    }
    @Override
    public void run() {
        try
        {
            // The address comes from the device.broadcast system property, or the literal subnet
            // broadcast address when the property is unset.
            mReceiverAddress = InetAddress.getByName(System.getProperty("device.broadcast", "192.168.123.255"));// Broadcast ip
        } catch (UnknownHostException e1)
        {
            e1.printStackTrace();
        }

        try
        {

            datagramSocket = new DatagramSocket();
            // The timeout only limits receives on this socket; setBroadcast is what permits
            // sending to a broadcast address.
            datagramSocket.setSoTimeout(500);
            datagramSocket.setBroadcast(true);
        } catch (SocketException e)
        {
            e.printStackTrace();
            // Without a socket the thread ends at once and posts no finish status.
            return;
        }
        while (bRunning)
        {


            packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress,
                    TARGET_UDP_PORT);

            if (packet != null)
            {
                try
                {
                    // While the touch flag is false the loop still wakes every interval but sends
                    // nothing.
                    if(SonixVideoStreamActivity.isTouch) {
                        datagramSocket.send(packet);
                        Log.d("ming", "data send");
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    PostStatusMessage(ERRCODE_SEND_FAIL);
                    Log.d("ming", "send IOException: " + e.toString());
                }
            }

            try
            {
                // An interrupt only cuts this sleep short, and the loop goes on until bRunning is
                // false.
                sleep(intervalMs);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if (datagramSocket != null)
        {
            // Posted just before close once the loop ends, for example after setRunning(false), so
            // the handler learns that sending has finished.
            PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
            datagramSocket.close();
            Log.d("ming", "Control command socket close.");
        }
    }
}
