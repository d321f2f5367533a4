/*
 * Sends a small UDP heartbeat to the device once per second on its own thread until it is stopped.
 * run resolves the target host from the device.ip system property and binds a socket to
 * SOURCE_UDP_PORT. It then loops while bRunning, sending the two bytes of sendBuffer to
 * TARGET_UDP_PORT and sleeping between sends. Callers must call setRunning(true) before start(),
 * because a false flag makes the loop exit at once, and setPort must also come before start to
 * change the bound port. setSending lets another thread replace the heartbeat payload between
 * sends, and PostStatusMessage reports status to the UI handler.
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

public class UDPHeartBeatThread extends Thread {
    DatagramSocket datagramSocket;
    DatagramPacket packet;

    public int SOURCE_UDP_PORT = 30863;
    public final int TARGET_UDP_PORT = 30864;

    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;
    public final int UDP_MODE_RESPONSE = 0x42;

    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public final int MSG_TYPE_GET_DEVICEIP = 6;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;

    public volatile boolean bRunning = false;

    Handler mHandler = null;

    String strResult = null;

    public int mDeviceCount = 0;
    int i = 0;
    byte[] mSendbuffer = new byte[17];
    int mSendLen = 17;
    int  mErrorCode = 0;
    int  mSendErrorCode = 0;
    boolean mbSending = false;
    boolean connect_ok = false;
    InetAddress mReceiverAddress = null;

    /**
     * Two-byte heartbeat payload shared with setSending. run overwrites both bytes with its
     * default each time it starts, so a setSending call made before start is lost.
     */
    byte[] sendBuffer = new byte[2];

    byte[] cmd = new byte[1];

    UDPHeartBeatThread(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Puts the mode and the command bytes into a MSG_TYPE_SHOW_STATUS message under the keys
     * Status and CMD. It calls mHandler directly, so the handler passed to the constructor must be
     * non-null.
     */
    public void PostStatusMessage(int mode, byte[] buffer) {
        Message message = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", mode);
        b.putByteArray("CMD",buffer);
        message.setData(b);

        mHandler.sendMessage(message);
    }

    /**
     * Copies exactly the first two bytes of buffer into sendBuffer in place, so the packet built
     * by the next loop pass carries them. buffer needs at least two elements, or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSending(boolean sending,byte[] buffer) {
        mbSending = sending;
        for (i = 0; i < 2; i++)
            sendBuffer[i] = buffer[i];
    }

    public void setRunning(boolean running) {
        bRunning = running;
    }

    public void setPort(int port) {
        SOURCE_UDP_PORT = port;
    }

    @Override
    public void run() {
        // Default payload, reset every time run starts.
        sendBuffer[0] = 0x41;
        sendBuffer[1] = 'p';

        try {
            // The host comes from the device.ip system property, with a fixed fallback. A failed
            // lookup only sets mErrorCode, and the thread goes on to bind the socket.
            mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
            System.out.println("Host Ip: " + mReceiverAddress.toString());
        }   catch (UnknownHostException e) {
            e.printStackTrace();
            mErrorCode = ERRCODE_CONNECT_FAIL;
        }

        try {
            // A bind failure ends the thread before any heartbeat is sent. The 500 ms timeout
            // applies only to receives, and this loop never receives.
            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }


        while (bRunning) {

            // The packet wraps sendBuffer itself, so a setSending call between passes changes the
            // next heartbeat.
            packet = new DatagramPacket(sendBuffer, sendBuffer.length, mReceiverAddress,TARGET_UDP_PORT);

            if (packet != null) {
                try {
                    datagramSocket.send(packet);
                    // A failed send only records ERRCODE_SEND_FAIL, and the loop keeps going with
                    // the next heartbeat a second later.
                    mbSending = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    mErrorCode =  ERRCODE_SEND_FAIL;
                }
            }

            try {
                // The one-second sleep sets the heartbeat rate, so setRunning(false) can take up
                // to about a second to end the loop. An interrupt only cuts the current sleep
                // short.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        if (datagramSocket != null) datagramSocket.close();
    }
}
