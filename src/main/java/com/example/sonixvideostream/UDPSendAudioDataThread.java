/*
 * Sends audio byte buffers, handed in by other threads, to the device over UDP. Connect makes up
 * to three attempts, pausing 50 ms after each failure, to resolve the host and bind
 * SOURCE_UDP_PORT with a 32768-byte send buffer. run then loops while bRunning, and whenever
 * setBuffer has marked a buffer as pending it sends that buffer as one datagram to
 * TARGET_UDP_PORT. setRunning(true) must come before start, because Connect also gives up at once
 * when bRunning is false.
 */
package com.example.sonixvideostream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.swudp.UDPSendAudio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSendAudioDataThread extends Thread {
    DatagramSocket datagramSocket;
    DatagramPacket packet;

    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int sampleRateInHz = 8000;
    private AudioRecord audioRecord;

    public final int SOURCE_UDP_PORT = 30866;
    public final int TARGET_UDP_PORT = 30866;

    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;


    public volatile boolean bRunning = false;
    public volatile boolean bSending = false;

    Handler mHandler = null;

    String strResult = null;

    InetAddress mSenderAddress = null;
    InetAddress mReceiverAddress = null;
    /**
     * Host name read from the device.ip system property once, when the object is constructed, so
     * later changes to the property do not affect this instance.
     */
    String mstrHostName = System.getProperty("device.ip", "192.168.123.1");
    long show_time= 0;
    boolean mbBroadcast = false;
    int i = 0;

    int mSendLen = 0;
    int packet_index = 0;
    int miTryCount = 0;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int bufferSizeInBytes = 0;
    int check;

    byte[] buffer = {
            0x00, 0x0F, 0x00, 0x00,
            (byte) 0xB0, 0x00, 0x50, 0x34,
            (byte) 0x80, 0x3E, (byte) 0xB9, 0x13,
            0x76, (byte) 0xA8, (byte) 0xA9, 0x57
    };

    /**
     * Latest buffer to send. It is volatile so that run sees the array published by setBuffer.
     */
    volatile byte[] audio = null;

    byte[] tmpBuf = new byte[640];

    UDPSendAudioDataThread(Handler mHandler) {
        this.mHandler = mHandler;
    }

    UDPSendAudio sendAudio = new UDPSendAudio();

    /**
     * Posts an empty message whose what field is mode. It needs a non-null handler.
     */
    public void PostMessage(int mode) {
        Message message = mHandler.obtainMessage(mode);
        mHandler.sendMessage(message);
    }


    public void setRunning(boolean running) {
        bRunning = running;
    }

    /**
     * Copies the caller's bytes into a fresh array, so the caller may reuse its own buffer
     * afterwards; a null buffer throws NullPointerException. A second call before the next pass
     * replaces the pending array, so only the newer data is sent.
     */
    public void setBuffer(boolean sending, byte[] buffer) {
        audio = new byte[buffer.length];
        System.arraycopy(buffer, 0, audio, 0, audio.length);
        bSending = sending;
    }

    public boolean Connect() {
        boolean ok = false;

        // Every attempt first checks bRunning, so stopping the thread during Connect ends the
        // retries. A failed lookup sleeps 50 ms and retries without trying to bind.
        for (int i = 0; i < 3 && bRunning; i++) {
            try {
                mReceiverAddress = InetAddress.getByName(mstrHostName);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                try {
                    sleep(50);
                    continue;
                } catch (InterruptedException el) {
                    el.printStackTrace();
                    continue;
                }
            }

            try {
                datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
                // The 25 ms timeout applies only to receives, and this thread never receives.
                datagramSocket.setSoTimeout(25);

                datagramSocket.getSendBufferSize();

                // The requested size is a hint that the system may adjust.
                datagramSocket.setSendBufferSize(32768);

                datagramSocket.getSendBufferSize();

                ok = true;
                break;
            } catch (SocketException e) {
                e.printStackTrace();
                try {
                    sleep(50);
                } catch (InterruptedException el) {
                    el.printStackTrace();
                }
            }
        }

        if (!ok)
            Log.d("audiodbg","Connection send audio is fail fail fail fail fail!!");

        return ok;
    }

    @Override
    public void run() {
        // Without a bound socket there is nothing to send on, so the thread ends after logging.
        if (!Connect()) {
            Log.d("audiodbg","Connection send audio is fail --> RETURE!!");
            return;
        }

        // The loop polls bSending without waiting between passes, so a new buffer is picked up on
        // the next pass.
        while (bRunning) {
            //send the pending audio data to the device
            if (bSending && audio != null) {
                // Cleared before the send, so a buffer set meanwhile is sent by the next pass,
                // even when this send fails; a failed buffer is not retried.
                bSending = false;
                // Reads audio once into a local, so the packet uses a single array even if
                // setBuffer swaps the field during the send.
                byte[] data = audio;
                packet = new DatagramPacket(data, data.length, mReceiverAddress,TARGET_UDP_PORT);
                if (packet != null) {
                    try {
                        datagramSocket.send(packet);
                        // show_time records the time of the last successful send.
                        show_time=System.currentTimeMillis();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The null check covers only a stop before any send; after a successful Connect the socket
        // is always set.
        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }

}
