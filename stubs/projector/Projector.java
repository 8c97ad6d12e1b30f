/*
 * Plain stand-in for a projector on the Wi-Fi (a device: not rebuilt, only enough for the app's
 * code to run). Started as "picopix" it answers PICOPIX? on UDP 8888 with device, name and port
 * 8889 and prints each input packet that reaches UDP 8889, decoded; started as "screeneo" it
 * answers SCREENEO? with name and port and prints each WebSocket message that reaches 8889.
 *
 *     java projector.Projector picopix|screeneo [name]
 */
package projector;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Projector {

	public static void main(String[] args) throws Exception {
		boolean picopix = args[0].equals("picopix");
		String name = args.length > 1 ? args[1] : picopix ? "PicoPix" : "Screeneo";
		String request = picopix ? "PICOPIX?" : "SCREENEO?";
		byte[] answer = ((picopix ? "device=PICOPIX&" : "") + "name=" + name + "&port=8889").getBytes();

		if (picopix) {
			final DatagramSocket input = new DatagramSocket(8889);
			new Thread(() -> {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
					try {
						input.receive(packet);
					} catch (Exception e) {
						return;
					}
					try {
						print(decode(packet.getData(), packet.getLength()));
					} catch (Exception e) {
						print("unreadable packet " + e);
					}
				}
			}).start();
		} else {
			new WebSocketServer(new InetSocketAddress(8889)) {
				@Override
				public void onOpen(WebSocket connection, ClientHandshake handshake) {
					print("connected " + connection.getRemoteSocketAddress());
				}

				@Override
				public void onClose(WebSocket connection, int code, String reason, boolean remote) {
					print("disconnected");
				}

				@Override
				public void onMessage(WebSocket connection, String message) {
					print("message " + message.trim());
				}

				@Override
				public void onError(WebSocket connection, Exception exception) {
					print("error " + exception);
				}
			}.start();
		}

		DatagramSocket discovery = new DatagramSocket(8888);
		print(name + " (" + args[0] + ") answers " + request + " on UDP 8888, takes input on 8889");
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			discovery.receive(packet);
			if (new String(packet.getData(), 0, packet.getLength()).trim().equals(request)) {
				discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				print("answered " + packet.getAddress().getHostAddress());
			}
		}
	}

	/**
	 * A marshalled Parcel of ints: byte length of the rest, sequence, capability, event count,
	 * then type, code, value triplets.
	 */
	static String decode(byte[] data, int length) throws Exception {
		List<Integer> ints = new ArrayList<Integer>();
		if (length > 1 && data[0] == (byte) 0xAC && data[1] == (byte) 0xED) {
			// a phone under Robolectric, whose Parcel marshals each item with Java serialization
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data, 0, length));
			for (int count = in.readInt(); count > 0; count--) {
				in.readInt();
				ints.add((Integer) in.readObject());
			}
		} else {
			ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
			while (buffer.remaining() >= 4) {
				ints.add(buffer.getInt());
			}
		}
		StringBuilder text = new StringBuilder(String.format("packet %d: capability %d, %d events", ints.get(1), ints.get(2), ints.get(3)));
		for (int i = 4; i + 2 < ints.size(); i += 3) {
			text.append(String.format(" (%d,%d,%d)", ints.get(i), ints.get(i + 1), ints.get(i + 2)));
		}
		return text.toString();
	}

	private static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
