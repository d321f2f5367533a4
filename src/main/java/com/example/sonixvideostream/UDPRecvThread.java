/*
 * Listens on a fixed local UDP port for short control datagrams from the device and turns
 * recognized two-byte commands into MSG_TYPE_CTRL messages for the UI Handler. run binds
 * SOURCE_UDP_PORT with a 500 ms timeout and loops while bRunning. For each datagram it matches the
 * first two bytes against three patterns and posts CTRL_TYPE_SNAPSHOT, CTRL_TYPE_RECORD or
 * CTRL_TYPE_END_RECORD. setRunning(true) must come before start. setRunning(false) ends the loop
 * within about one receive timeout, and then the socket is closed.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPRecvThread extends Thread {
    public final int SOURCE_UDP_PORT = 29456;
    public final int TARGET_UDP_PORT = 30874;

    public final static int ERRCODE_CONFIG_FAIL = 0;
    public final static int ERRCODE_CONFIG_OK = 1;
    public final static int ERRCODE_SEND_AUDIO_OK = 7;
    public final static int ERRCODE_SOCKET_FAIL = 15;
    public final static int ERRCODE_CONFIG_TIMEOUT = 16;

    public final static int ERRCODE_TYPE_7300 = 10;
    public final static int ERRCODE_TYPE_7312 = 12;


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
    public final int MSG_TYPE_DEVICE_SET = 7;
    public final int MSG_TYPE_DEVICE_KEY = 0x12;
    public final int MSG_TYPE_CTRL = 20;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;

    public final static int CTRL_TYPE_SNAPSHOT = 101;
    public final static int CTRL_TYPE_RECORD = 102;
    public final static int CTRL_TYPE_END_RECORD = 103;

    private DatagramSocket datagramSocket;
    private DatagramPacket packet;

    private Handler mHandler = null;

    private volatile boolean bRunning = false;


    UDPRecvThread(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Does nothing when no handler is set. Otherwise it carries the command code in the bundle
     * under CtrlType.
     */
    public void PostCtrlStatusMessage(int cmd) {
        if (mHandler == null) return;

        Message message = mHandler.obtainMessage(MSG_TYPE_CTRL);
        Bundle b = new Bundle();
        b.putInt("CtrlType", cmd);
        message.setData(b);

        mHandler.sendMessage(message);
    }

    /**
     * Requires a non-null handler, because it calls mHandler directly.
     */
    public void PostErrorMessage(int code) {
        Message message = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", code);
        message.setData(b);

        mHandler.sendMessage(message);
    }

    public void setRunning(boolean running) {
        bRunning = running;
    }


    @Override
    public void run() {
        // Ten-byte buffer: the socket truncates longer datagrams to ten bytes, and only bytes 0
        // and 1 are inspected.
        byte[] receiveData = new byte[10];

        try {
            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
            // A bind failure ends the thread at once, without posting anything to the handler.
            return;
        }


        while (bRunning) {
            // A fresh packet on each pass resets the usable length to the full ten bytes of the
            // shared array.
            packet = new DatagramPacket(receiveData, receiveData.length);

            if (packet != null) {
                try {
                    // A timeout arrives here as SocketTimeoutException and just restarts the loop,
                    // so bRunning is rechecked about every 500 ms even when nothing is sent.
                    datagramSocket.receive(packet);
                } catch (IOException e){
                    e.printStackTrace();
                    continue;
                }

                // getData returns the array the packet wraps, so receiveData still refers to the
                // same ten-byte buffer.
                receiveData = packet.getData();

                // Masking with 0xff compares each byte as an unsigned value. A datagram that
                // starts with none of the three byte pairs is ignored without any message.
                if (((receiveData[0] & 0xff) == 0x55) && ((receiveData[1] & 0xff) == 0x01)) {
                    PostCtrlStatusMessage(CTRL_TYPE_SNAPSHOT);
                } else if (((receiveData[0] & 0xff) == 0x55) && ((receiveData[1] & 0xff) == 0x02)) {
                    PostCtrlStatusMessage(CTRL_TYPE_RECORD);
                } else if (((receiveData[0] & 0xff) == 0x55) && ((receiveData[1] & 0xff) == 0x00)) {
                    PostCtrlStatusMessage(CTRL_TYPE_END_RECORD);
                }
            }
        }

        if (datagramSocket != null) datagramSocket.close();
    }
}
