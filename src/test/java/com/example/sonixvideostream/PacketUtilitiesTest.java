package com.example.sonixvideostream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketUtilitiesTest {

	private static byte[] packet(int frame, int index, int count, int... payload) {
		byte[] data = new byte[4 + payload.length];
		data[0] = (byte) frame;
		data[1] = (byte) (frame >> 8);
		data[2] = (byte) index;
		data[3] = (byte) count;
		for (int i = 0; i < payload.length; i++)
			data[4 + i] = (byte) payload[i];
		return data;
	}

	private static byte[] send(byte[] packet) {
		byte[] datagram = new byte[1460];
		System.arraycopy(packet, 0, datagram, 0, packet.length);
		return PacketUtilities.setPacket(datagram, packet.length);
	}

	@Test
	public void framesAreJoinedAndALostPacketDropsItsFrame() {
		new PacketUtilities();

		// a whole frame: null until its last packet, then every payload in order
		assertNull(send(packet(300, 0, 3, 1, 2)));
		assertNull(send(packet(300, 1, 3, 3)));
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, send(packet(300, 2, 3, 4, 5)));
		// a repeat of a finished frame is not handed on again
		assertNull(send(packet(300, 2, 3, 4, 5)));

		// packet 1 of frame 301 is lost: its index once, then the rest of the frame is ignored
		assertNull(send(packet(301, 0, 3, 7)));
		assertArrayEquals(new byte[]{1}, send(packet(301, 2, 3, 9)));
		assertNull(send(packet(301, 2, 3, 9)));

		// frame 302 loses its tail; frame 303 starts afresh
		assertNull(send(packet(302, 0, 2, 6)));
		assertArrayEquals(new byte[]{8, 9}, send(packet(303, 0, 1, 8, 9)));

		// a datagram too short to hold a header is not used
		assertNull(PacketUtilities.setPacket(new byte[1460], 4));
	}
}
