/*
 * Stand-in for the Wi-Fi car camera (a device, which can't be had here). Run: java stubs/CameraStandIn.java
 * It answers on loopback as the app expects of the camera:
 *   UDP 30863  0x42 0x02 settings record (103 bytes), 0x42 0x76 start (key reply 67,224 + 8 bytes,
 *              then frames to the sender's port 30865), 0x42 0x77 end, and the settings command
 *              ([0]=1), kept with 67,16 or refused with 67,17.
 *   UDP 30864  heartbeats and drive/custom commands, printed by name.
 *   stdin      its own buttons: "snapshot", "record", "stop" send 0x55 0x01 / 0x02 / 0x00 to the
 *              phone's port 29456.
 * Frames are JPEGs it draws itself (a moving square and the frame number), cut into datagrams in
 * the format written at the top of the app's PacketUtilities.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/**
 * Plays a camera over UDP for the app. The main loop answers commands arriving on port 30863. A
 * daemon thread prints the control datagrams that arrive on port 30864, and another turns the
 * lines typed on stdin into button datagrams sent to the phone. A scheduled task runs every 40 ms:
 * it draws a JPEG and sends it to port 30865 in 1456-byte pieces. The threads share two values.
 * One is the volatile phone address, taken from the sender of each command. The other is the
 * streaming flag, which the start command sets and the end command clears, so frames go out only
 * between those two commands. The settings live in one 103-byte record. The settings-read command
 * returns it whole. A settings command overwrites it field by field, but only when the command is
 * long enough and names a channel from 1 to 14.
 */
public class CameraStandIn {
	static final int COMMAND_PORT = 30863, CONTROL_PORT = 30864, STREAM_PORT = 30865, BUTTON_PORT = 29456;
	static final int RECORD_LENGTH = 103, PAYLOAD = 1456;

	static final byte[] settings = new byte[RECORD_LENGTH];
	static volatile InetAddress phone = InetAddress.getLoopbackAddress();
	static volatile boolean streaming = false;
	static int frameNumber = 0;
	static DatagramSocket streamSocket;

	public static void main(String[] args) throws Exception {
		setDefaults();
		DatagramSocket commands = new DatagramSocket(COMMAND_PORT);
		DatagramSocket controls = new DatagramSocket(CONTROL_PORT);
		streamSocket = new DatagramSocket();
		print("camera ready");
		start(() -> listenControls(controls));
		start(CameraStandIn::readButtons);
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(CameraStandIn::sendFrame, 0, 40, TimeUnit.MILLISECONDS);

		byte[] buffer = new byte[1500];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			commands.receive(packet);
			phone = packet.getAddress();
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			byte[] answer = answer(data);
			if (answer != null)
				commands.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
		}
	}

	static void setDefaults() {
		byte[] ssid = "RACECAM_STANDIN".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(ssid, 0, settings, 1, ssid.length);
		settings[0] = 32;
		settings[33] = (byte) ssid.length;
		settings[34] = 6;
		settings[36] = 30;
		settings[37] = 40;
		settings[38] = 50;
		putShort(39, 400);
		putShort(41, 2);
		putShort(43, 10);
		byte[] mac = {0x02, 0x00, 0x00, 0x12, 0x34, 0x56};
		System.arraycopy(mac, 0, settings, 45, mac.length);
		settings[59] = 1;
		// firmware v1.2.3.4, dated 2026-12-17
		settings[60] = 0x01;
		settings[61] = 0x32;
		settings[62] = 0x10;
		settings[63] = 17;
		settings[64] = (byte) (((2026 - 2015) << 4) | 12);
	}

	static byte[] answer(byte[] data) {
		if (data.length >= 2 && data[0] == 0x42) {
			switch (data[1]) {
				case 0x02:
					print("settings read");
					return settings.clone();
				case 0x76:
					print("start");
					streaming = true;
					return new byte[]{67, (byte) 224, 'S', 'T', 'A', 'N', 'D', 'I', 'N', '1'};
				case 0x77:
					if (streaming)
						print("end");
					streaming = false;
					return null;
			}
		} else if (data.length > 0 && data[0] == 1) {
			int channel = data.length >= RECORD_LENGTH ? data[34] : 0;
			if (channel < 1 || channel > 14) {
				print("settings refused: channel " + channel);
				return new byte[]{67, 17};
			}
			keepSettings(data);
			print("settings kept: " + describeSettings());
			return new byte[]{67, 16};
		}
		print("unknown command " + hex(data));
		return null;
	}

	/** The settings command is laid out as the record; the MAC and firmware fields stay the camera's own. */
	static void keepSettings(byte[] command) {
		System.arraycopy(command, 1, settings, 1, 44);
		settings[51] = command[51];
		System.arraycopy(command, 52, settings, 52, 5);
		settings[59] = command[59];
		int keyLength = Math.min(command[99] & 0xFF, 99 - 73);
		Arrays.fill(settings, 73, 103, (byte) 0);
		System.arraycopy(command, 73, settings, 73, keyLength);
		settings[99] = (byte) keyLength;
	}

	static String describeSettings() {
		int flags = settings[35];
		return "ssid=" + new String(settings, 1, settings[33], StandardCharsets.US_ASCII) + " channel=" + settings[34]
				+ " macSuffix=" + ((flags & 4) != 0) + " channelSwitch=" + ((flags & 8) != 0) + " hz=" + ((flags & 16) != 0 ? 60 : 50)
				+ " levels=" + settings[36] + "," + settings[37] + "," + settings[38]
				+ " threshold0=" + getShort(39) + " threshold1=" + getShort(41) + " uart=" + getShort(43)
				+ " macLength=" + settings[51] + " flyControl=" + settings[59]
				+ " wifiKey=" + new String(settings, 73, settings[99], StandardCharsets.US_ASCII);
	}

	static void listenControls(DatagramSocket socket) {
		byte[] buffer = new byte[64];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (Exception e) {
				return;
			}
			if (packet.getLength() >= 2 && buffer[0] == 0x42)
				print(commandName(buffer[1] & 0xFF));
			else
				print("unknown control " + hex(Arrays.copyOf(buffer, packet.getLength())));
		}
	}

	static String commandName(int cmd) {
		switch (cmd) {
			case 0x41: return "heartbeat";
			case 112: return "up-left (custom 0)";
			case 113: return "up-right (custom 1)";
			case 114: return "left (custom 2)";
			case 115: return "right (custom 3)";
			case 116: return "up (custom 4)";
			case 117: return "down (custom 5)";
			case 120: return "down-left";
			case 121: return "down-right";
			default: return "command 0x" + Integer.toHexString(cmd);
		}
	}

	static void readButtons() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String line; (line = in.readLine()) != null; ) {
				byte button = line.trim().equals("snapshot") ? (byte) 1 : line.trim().equals("record") ? (byte) 2 : line.trim().equals("stop") ? (byte) 0 : -1;
				if (button < 0) {
					print("buttons: snapshot, record, stop");
					continue;
				}
				socket.send(new DatagramPacket(new byte[]{0x55, button}, 2, phone, BUTTON_PORT));
				print("button " + line.trim());
			}
		} catch (Exception e) {
			print("buttons: " + e);
		}
	}

	/** The frame is the JPEG and its frame number (2 bytes, little endian), cut into datagrams. */
	static void sendFrame() {
		if (!streaming)
			return;
		try {
			byte[] jpeg = drawFrame(frameNumber);
			byte[] frame = Arrays.copyOf(jpeg, jpeg.length + 2);
			frame[jpeg.length] = (byte) frameNumber;
			frame[jpeg.length + 1] = (byte) (frameNumber >> 8);
			int count = (frame.length + PAYLOAD - 1) / PAYLOAD;
			InetSocketAddress target = new InetSocketAddress(phone, STREAM_PORT);
			for (int index = 0; index < count; index++) {
				int length = Math.min(PAYLOAD, frame.length - index * PAYLOAD);
				byte[] datagram = new byte[4 + length];
				datagram[0] = (byte) frameNumber;
				datagram[1] = (byte) (frameNumber >> 8);
				datagram[2] = (byte) index;
				datagram[3] = (byte) count;
				System.arraycopy(frame, index * PAYLOAD, datagram, 4, length);
				streamSocket.send(new DatagramPacket(datagram, datagram.length, target));
			}
		} catch (Exception e) {
			// nobody listens yet: the next frame tries again
		}
		frameNumber = (frameNumber + 1) & 0xFFFF;
	}

	static byte[] drawFrame(int number) throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1A237E));
		g.fillRect(0, 0, 640, 480);
		g.setColor(new Color(0xFFC107));
		g.fillRect((number * 8) % 560, 300, 80, 80);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString("frame " + number, 40, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static void putShort(int offset, int value) {
		settings[offset] = (byte) value;
		settings[offset + 1] = (byte) (value >> 8);
	}

	static int getShort(int offset) {
		return (settings[offset] & 0xFF) | ((settings[offset + 1] & 0xFF) << 8);
	}

	static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data)
			text.append(String.format("%02x ", b));
		return text.toString().trim();
	}

	static void start(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
