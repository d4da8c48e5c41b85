import java.io.IOException;

/**
 * Unpacks map and place data packed by run length: the bytes "RL", the unpacked length as an
 * int, then pairs of (count, byte). Anything else is not packed and throws, so the caller reads
 * the data as it is.
 */
public final class Unpacker {
	public static byte[] unpack(byte[] data) throws IOException {
		if (data == null || data.length < 6 || data[0] != 'R' || data[1] != 'L')
			throw new IOException("not packed");
		int length = (data[2] & 0xFF) << 24 | (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
		byte[] out = new byte[length];
		int n = 0;
		for (int i = 6; i + 1 < data.length; i += 2)
			for (int k = data[i] & 0xFF; k > 0; k--) {
				if (n == length)
					throw new IOException("packed data too long");
				out[n++] = data[i + 1];
			}
		if (n != length)
			throw new IOException("packed data too short");
		return out;
	}
}
