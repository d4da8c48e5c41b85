/*
 * Plays a second user over a raw socket using the client's frame layout: an int length, an int
 * command, a third int, then the payload. A daemon thread reads every incoming frame into two
 * parallel queues, and await takes the oldest frame of the command asked for. Frames of other
 * commands stay queued until someone awaits them. login registers and then logs in, waiting for
 * each answer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second user of the map-sharing server, played over a plain socket with the client's frames.
 */
final class Peer {
	private final Socket socket;
	private final DataOutputStream out;
	/**
	 * Same index in both lists for one frame; both are changed only while holding the lock on
	 * frames.
	 */
	private final List<DataInputStream> frames = new ArrayList<DataInputStream>();
	private final List<Integer> commands = new ArrayList<Integer>();

	Peer(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						// length counts the command and the third int plus the payload, so the
						// payload is length - 8 bytes. A payload holding "hi" is 4 + 4 = 8 bytes,
						// making length 16.
						int length = in.readInt();
						int command = in.readInt();
						in.readInt();
						byte[] payload = new byte[length - 8];
						in.readFully(payload);
						synchronized (frames) {
							commands.add(command);
							frames.add(new DataInputStream(new ByteArrayInputStream(payload)));
						}
					}
				} catch (IOException e) {
				}
			}
		};
		// A daemon thread, so it does not keep the JVM running after the tests.
		reader.setDaemon(true);
		reader.start();
	}

	/** Fields: String, Integer, Byte or Long, written as ByteCodec writes them. */
	void send(int command, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream payload = new DataOutputStream(bytes);
		for (Object f : fields) {
			if (f instanceof String) {
				// A char count, then two bytes per char: "lan" takes 4 + 6 = 10 bytes. Any field
				// that is not a String, Byte or Long must be an Integer, so coordinates are passed
				// as text.
				payload.writeInt(((String) f).length());
				payload.writeChars((String) f);
			} else if (f instanceof Byte)
				payload.writeByte((Byte) f);
			else if (f instanceof Long)
				payload.writeLong((Long) f);
			else
				payload.writeInt((Integer) f);
		}
		out.writeInt(bytes.size() + 8);
		out.writeInt(command);
		out.writeInt(23);
		out.write(bytes.toByteArray());
		out.flush();
	}

	/** The payload of the next frame of this command that arrives. */
	DataInputStream await(int command) throws Exception {
		// Polls every 20 ms for up to 20 s. indexOf finds the earliest frame of that command, and
		// the same index is removed from both lists.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (frames) {
				int i = commands.indexOf(command);
				if (i >= 0) {
					commands.remove(i);
					return frames.remove(i);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no frame " + command);
	}

	/**
	 * Reads the count-then-chars layout that send writes.
	 */
	static String str(DataInputStream in) throws IOException {
		char[] chars = new char[in.readInt()];
		for (int i = 0; i < chars.length; i++)
			chars[i] = in.readChar();
		return new String(chars);
	}

	static String encode(String s) throws IOException {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	/** Registers and logs in, as the client does. */
	void login(String name, String password) throws Exception {
		// Command 89 registers the Base64 name and password, the plain name, a byte and a year,
		// and -3 answers it. Command 90 then logs in, and 92 answers that.
		send(89, encode(name), encode(password), name, (byte) 0, 1990);
		await(-3);
		send(90, encode(name), encode(password), encode("danang.map"), 1, "", "108.2", "16.06");
		await(92);
	}

	void close() throws IOException {
		socket.close();
	}
}
