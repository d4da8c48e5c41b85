import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket session with the map-sharing server: one connection, the PacketReader thread that
 * hands each frame to the listener of its channel, and the traffic counters.
 */
public final class Flags {
	/** host:port from the JAD, used instead of the address the caller names. */
	public static String server;
	public static InputStream input;
	public static PacketListener listener;
	public static boolean paused;
	/** Set while an open connection should report its end to the listener. */
	public static boolean closing;
	public static boolean finished = true;
	public static int bytesIn;
	public static int bytesOut;
	public static boolean newMessage;
	private static StreamConnection connection;
	private static OutputStream output;
	private static Hashtable listeners = new Hashtable();

	public static void open(int channel, PacketListener l) {
		listeners.put(new Integer(channel), l);
	}

	public static Hashtable getListeners() {
		return listeners;
	}

	/**
	 * Connects to host, or to backupHost when host refuses; any earlier connection is closed
	 * first. A failure leaves isConnected false and tells the listeners.
	 */
	public static void connect(String host, String backupHost, int port) {
		close();
		// the reader of the old connection must be gone before the new one starts
		for (int i = 0; i < 100 && !finished; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		String[] hosts = { host, backupHost };
		if (server != null)
			hosts = new String[] { server };
		for (int i = 0; i < hosts.length && connection == null; i++) {
			String address = hosts[i].indexOf(':') < 0 ? hosts[i] + ":" + port : hosts[i];
			try {
				connection = (StreamConnection) Connector.open("socket://" + address);
				input = connection.openInputStream();
				output = connection.openOutputStream();
			} catch (IOException e) {
				closeConnection();
			}
		}
		if (connection == null) {
			for (java.util.Enumeration e = listeners.elements(); e.hasMoreElements();)
				((PacketListener) e.nextElement()).onConnectFailed();
			return;
		}
		closing = true;
		finished = false;
		new Thread(new PacketReader()).start();
	}

	public static boolean isConnected() {
		return connection != null;
	}

	public static boolean isRunning() {
		return connection != null && !finished;
	}

	public static StreamConnection getConnection() {
		return connection;
	}

	/** Bytes of the length field that opens each frame. */
	public static int nextLength() {
		return 4;
	}

	/**
	 * Frame: int length (payload + 8), int command, int channel, payload, all big-endian.
	 */
	public static synchronized void send(Packet pk) {
		if (output == null)
			return;
		int len = pk.getBuffer().getLength();
		byte[] frame = new byte[len + 12];
		int[] head = { len + 8, pk.getCommand(), pk.getChannel() };
		for (int i = 0; i < 12; i++)
			frame[i] = (byte) (head[i / 4] >> (24 - 8 * (i % 4)));
		System.arraycopy(pk.getBuffer().getData(), 0, frame, 12, len);
		try {
			output.write(frame);
			output.flush();
			bytesOut += frame.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the session without telling the listener. */
	public static void close() {
		closing = false;
		closeConnection();
	}

	public static void closeConnection() {
		try {
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
		input = null;
		output = null;
		connection = null;
	}
}
