package com.example.sonixvideostream;

import java.io.ByteArrayOutputStream;

/**
 * Reassembles the camera's stream datagrams into whole frames.
 *
 * Each datagram is at most 1460 bytes: a 4-byte header, then up to 1456 bytes of the frame.
 *   [0..1] frame number, little endian (wraps at 65536)
 *   [2]    index of this packet in the frame, from 0
 *   [3]    number of packets in the frame
 * A frame is the JPEG followed by two bytes, its frame number (little endian), and is handed on
 * whole, those two bytes included.
 *
 * Packets of a frame come in order. A missing index drops the frame and is reported once, as a
 * one-byte array holding that index; the frame's later packets are ignored. A frame whose last
 * packets never come is dropped silently when the next frame begins.
 */
public class PacketUtilities {
	private static final int HEADER_LENGTH = 4;

	private static ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
	private static int frameNumber = -1;
	private static int nextIndex = 0;
	private static boolean frameEnded = false;

	private boolean type = false;

	/**
	 * Each listen run makes one, and starts from an empty frame.
	 */
	public PacketUtilities() {
		frameNumber = -1;
		frameBuffer.reset();
	}

	public void setType(boolean newType) {
		type = newType;
	}

	/**
	 * Returns the whole frame when this datagram completes it, a one-byte array holding the index
	 * of a lost packet, or null while the frame is incomplete or the datagram is not used.
	 */
	public static byte[] setPacket(byte[] data, int length) {
		if (length <= HEADER_LENGTH)
			return null;

		int number = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
		int index = data[2] & 0xFF;
		int count = data[3] & 0xFF;

		if (number != frameNumber) {
			frameNumber = number;
			nextIndex = 0;
			frameEnded = false;
			frameBuffer.reset();
		}
		if (frameEnded)
			return null;

		if (index != nextIndex) {
			frameEnded = true;
			return new byte[]{(byte) nextIndex};
		}

		frameBuffer.write(data, HEADER_LENGTH, length - HEADER_LENGTH);
		nextIndex++;
		if (nextIndex < count)
			return null;

		frameEnded = true;
		return frameBuffer.toByteArray();
	}
}
