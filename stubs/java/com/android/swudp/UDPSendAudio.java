package com.android.swudp;

/**
 * Stand-in for the outside library class of the same name, which can't be had here. The app
 * only constructs it (UDPSendAudioDataThread), so it is empty.
 */
public class UDPSendAudio {
}
