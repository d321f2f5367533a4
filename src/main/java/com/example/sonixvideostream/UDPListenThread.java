/*
 * Receives UDP datagrams from the device on a background thread, turns them into JPEG frames
 * through PacketUtilities and hands each result to a UI Handler. run calls Connect to resolve the
 * device address and bind SOURCE_UDP_PORT with a 500 ms receive timeout. It then loops while
 * bRunning, passing each datagram's bytes to PacketUtilities.setPacket. A result of length one is
 * posted as an error index and a longer one as a frame, and the first frame also posts
 * ERRCODE_CONNECT_SUCCESS. When nothing arrives for longer than waitTime milliseconds, the thread
 * posts ERRCODE_GET_FAIL and stops. setRunning(true) and setType must be called before start.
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

public class UDPListenThread extends Thread{
    
    private DatagramSocket datagramSocket;
    private DatagramPacket packet;

    /**
     * Millisecond timestamps for the silence timer: start_eTime marks the first timeout or empty
     * datagram after data, and gap_eTime is measured from it.
     */
    private long start_eTime,now_eTime,gap_eTime;
    public static long FPS_MAX_INTERVAL = 1000 * 1000 * 1000;

    private InetAddress mReceiverAddress;
    
    public int SOURCE_UDP_PORT = 30865;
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
    public final int MSG_TYPE_JPEG_BUFFER = 7;
    public final int MSG_TYPE_WIFI_DISCONNECT = 8;
    public final int MSG_TYPE_ERROR_INDEX = 9;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_INIT = 1;
    public final int ERRCODE_CONNECT_SUCCESS = 2;
    public final int ERRCODE_CONNECT_FAIL = 3;
    public final int ERRCODE_GET_IMAGE_FAIL = 4;
    public final int ERRCODE_GET_FAIL = 6;

    private volatile boolean bRunning = false;
    private Handler mHandler = null;

    private int ImageCount= 0;

    /**
     * Passed to PacketUtilities once at the start of run, so changing it later has no effect on
     * the running loop.
     */
    private boolean type = false;
    private int length = 0;

    /**
     * True while a silence period is being timed. Any non-empty datagram clears it, so the next
     * silence starts a fresh timer.
     */
    private boolean eflag = false;

    /**
     * Silence allowed before giving up, in milliseconds. It is read on every check, so setWaitTime
     * also affects a running loop.
     */
    private int waitTime = 10000;

    UDPListenThread(Handler handler) {
        mHandler = handler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Each Post method drops its message when no handler is set, so setHandler(null) silences the
     * thread without stopping it.
     */
    public void PostErrorMessage(int mode) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
            Bundle b = new Bundle();
            b.putInt("ErrorCode", mode);
            message.setData(b);

            mHandler.sendMessage(message);
        }
    }

    public void PostErrorMessage(byte[] buffer) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(MSG_TYPE_ERROR_INDEX);
            Bundle b = new Bundle();
            b.putByteArray("ErrorIndex",buffer);
            message.setData(b);

            mHandler.sendMessage(message);
        }
    }

    public void PostJPEGBuffer(byte[] buffer) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(MSG_TYPE_JPEG_BUFFER);
            Bundle b = new Bundle();
            b.putByteArray("JPEGBuffer",buffer);
            message.setData(b);

            mHandler.sendMessage(message);
        }
    }

    public void setRunning(boolean running) {
        bRunning = running;
    }

    public void setType(boolean newType) {
        type = newType;
    }

    public void setWaitTime(int wait) { waitTime = wait; }

    /**
     * Resolves the device address and binds the listening socket, returning false on either
     * failure so that run stops before its loop. The single packet built here, with a 1460-byte
     * buffer, is reused for every receive, and the socket truncates a longer datagram to 1460
     * bytes.
     */
    public boolean Connect() {
        int maxFrame = 1460;
        byte[] receiveData = new byte[maxFrame];

        try {
            mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
        }  catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }

        try {
            packet = new DatagramPacket(receiveData, receiveData.length);
            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        eflag = false;

        PacketUtilities pu = new PacketUtilities();
        pu.setType(type);

        ImageCount = 0;

        // A failed Connect clears bRunning and returns without closing anything, since no socket
        // was bound.
        if (!Connect()) {
            bRunning = false;
            return;
        }

        while (bRunning) {
            try {
                // receive waits at most 500 ms. On timeout it throws SocketTimeoutException, an
                // IOException, which drives the silence timer in the catch below.
                datagramSocket.receive(packet);
                length = packet.getLength();

                if (length > 0) {
                    eflag = false;

                    // setPacket gets the whole backing array plus the valid length. A null result
                    // posts nothing and is not counted as a frame.
                    byte[] jpegBuffer = PacketUtilities.setPacket(packet.getData(), length);

                    // a single-byte result is an error index, not a frame
                    if (jpegBuffer != null && jpegBuffer.length == 1) {
                        PostErrorMessage(jpegBuffer);
                    } else {
                        if (jpegBuffer != null) {
                            ImageCount++;
                            // ImageCount is reset at the start of run, so the success code is
                            // posted once per run, on the first frame.
                            if (ImageCount == 1) PostErrorMessage(ERRCODE_CONNECT_SUCCESS);
                            PostJPEGBuffer(jpegBuffer);
                        }
                    }

                } else {
                    // An empty datagram is handled like a timeout: the first one starts the timer
                    // and later ones compare against it. Example: with waitTime 10000, a start at
                    // t=0 and a check at t=10001 ms posts ERRCODE_GET_FAIL and leaves the loop.
                    if(!eflag) {
                        eflag = true;
                        start_eTime = System.currentTimeMillis();
                    } else {
                        now_eTime = System.currentTimeMillis();
                        gap_eTime = now_eTime - start_eTime;
                        if (gap_eTime > waitTime) {
                            eflag = false;
                            PostErrorMessage(ERRCODE_GET_FAIL);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Timeouts and I/O errors share this timer. Because each receive waits up to 500
                // ms, the limit is noticed on the first check past waitTime, up to about half a
                // second late.
                if(!eflag) {
                    eflag = true;
                    start_eTime = System.currentTimeMillis();
                } else {
                    now_eTime = System.currentTimeMillis();
                    gap_eTime = now_eTime - start_eTime;
                    if (gap_eTime > waitTime) {
                        eflag = false;
                        PostErrorMessage(ERRCODE_GET_FAIL);
                        break;
                    }
                }
            } catch (Exception e) {

            }
        }

        // Reached both through setRunning(false) and through a timeout break. Connect has
        // succeeded by then, so the socket is non-null.
        datagramSocket.close();
    }
}
