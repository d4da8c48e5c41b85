import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Resources, the record store, byte-array fields and HTTP requests. Each file saved with
 * writeRecord is a record store of its own name holding one record.
 */
public final class NetUtil {
	public static StringItem progressItem;

	// Vietnamese letters and the plain ASCII letter each one loses its marks to.
	private static final String MARKED = "\u00e0\u00e1\u1ea1\u1ea3\u00e3\u00e2\u1ea7\u1ea5\u1ead\u1ea9\u1eab\u0103\u1eb1\u1eaf\u1eb7\u1eb3\u1eb5"
			+ "\u00e8\u00e9\u1eb9\u1ebb\u1ebd\u00ea\u1ec1\u1ebf\u1ec7\u1ec3\u1ec5\u00ec\u00ed\u1ecb\u1ec9\u0129"
			+ "\u00f2\u00f3\u1ecd\u1ecf\u00f5\u00f4\u1ed3\u1ed1\u1ed9\u1ed5\u1ed7\u01a1\u1edd\u1edb\u1ee3\u1edf\u1ee1"
			+ "\u00f9\u00fa\u1ee5\u1ee7\u0169\u01b0\u1eeb\u1ee9\u1ef1\u1eed\u1eef\u1ef3\u00fd\u1ef5\u1ef7\u1ef9\u0111";
	private static final String PLAIN = "aaaaaaaaaaaaaaaaaeeeeeeeeeeeiiiiiooooooooooooooooouuuuuuuuuuuyyyyyd";

	/**
	 * Takes the settings the JAD gives: Map-Server (host:port) points the online session at
	 * another server than the built-in one.
	 */
	public static void init(MIDlet midlet) {
		String server = midlet.getAppProperty("Map-Server");
		if (server != null && server.trim().length() > 0)
			Flags.server = server.trim();
	}

	public static byte[] readResource(String name) throws IOException {
		InputStream in = NetUtil.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		try {
			return readAll(in, null);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in, StringItem progress) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			if (progress != null)
				progress.setText(out.size() / 1024 + "K");
		}
		return out.toByteArray();
	}

	/**
	 * The resource decoded as UTF-8, or null when it is missing.
	 */
	public static String readText(String name) {
		try {
			return new String(readResource(name), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The saved file, or null when there is none.
	 */
	public static byte[] readRecord(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	public static void writeRecord(byte[] data, String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * len bytes from off, one char a byte; a zero byte ends the text early.
	 */
	public static String getString(int off, int len, byte[] data) {
		StringBuffer sb = new StringBuffer(len);
		for (int i = off; i < off + len && data[i] != 0; i++)
			sb.append((char) toUnsigned(data[i]));
		return sb.toString();
	}

	/**
	 * Writes s into len bytes at off, one byte a char: Vietnamese letters lose their marks first,
	 * and what does not fit is cut.
	 */
	public static void putString(String s, int len, int off, byte[] data) {
		String plain = normalize(s);
		for (int i = 0; i < len && i < plain.length(); i++)
			data[off + i] = (byte) plain.charAt(i);
	}

	public static short getShort(int off, byte[] data) {
		return (short) (toUnsigned(data[off]) << 8 | toUnsigned(data[off + 1]));
	}

	public static void putShort(short v, int off, byte[] data) {
		data[off] = (byte) (v >> 8);
		data[off + 1] = (byte) v;
	}

	public static long getLong(int off, byte[] data) {
		long v = 0;
		for (int i = 0; i < 8; i++)
			v = v << 8 | toUnsigned(data[off + i]);
		return v;
	}

	public static void putLong(long v, int off, byte[] data) {
		for (int i = 7; i >= 0; i--) {
			data[off + i] = (byte) v;
			v >>= 8;
		}
	}

	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	public static String intToString(int i) {
		return Integer.toString(i);
	}

	public static String[] split(String s, char sep) {
		int count = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == sep)
				count++;
		String[] parts = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = s.indexOf(sep, start);
			if (end < 0)
				end = s.length();
			parts[i] = s.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	/**
	 * Read through this MIDlet's own class, so it works while the MIDlet is still starting.
	 */
	public static Image loadImage(String name) {
		try {
			byte[] data = readResource(name);
			return Image.createImage(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces each Vietnamese letter with its plain ASCII letter, keeping the case.
	 */
	public static void transform(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			char lower = Character.toLowerCase(c);
			if (c == '\u0110')
				lower = '\u0111';
			int k = MARKED.indexOf(lower);
			if (k >= 0)
				chars[i] = lower == c ? PLAIN.charAt(k) : Character.toUpperCase(PLAIN.charAt(k));
		}
	}

	public static String normalize(String s) {
		char[] chars = s.toCharArray();
		transform(chars);
		return new String(chars);
	}

	/**
	 * HTTP GET; the body, with the bytes read so far shown in progressItem.
	 */
	public static byte[] download(String url) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			in = c.openInputStream();
			return readAll(in, progressItem);
		} finally {
			if (in != null)
				in.close();
			c.close();
		}
	}
}
