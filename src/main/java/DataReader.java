/**
 * Reads big-endian values from a byte array at a moving position. readInt and readShort join bytes
 * most significant first, and readUtf reads a one-byte length followed by that many 16-bit chars.
 * seek sets the position directly, and release drops the array.
 */
public final class DataReader {
	private byte[] data;
	private int position;

	public DataReader(byte[] data) {
		this.data = data;
		position = 0;
	}

	private static int convertByte(byte b) {
		// Maps -1 to 255 and -128 to 128, so the shifted bytes combine without sign extension.
		return b >= 0 ? b : b + 256;
	}

	public final int readInt() {
		return convertByte(data[position++]) << 24
				| convertByte(data[position++]) << 16
				| convertByte(data[position++]) << 8
				| convertByte(data[position++]);
	}

	public final short readShort() {
		Integer.toBinaryString(convertByte(data[0]));
		Integer.toBinaryString(convertByte(data[1]));
		return (short) (convertByte(data[position++]) << 8 | convertByte(data[position++]));
	}

	public final byte readByte() {
		return data[position++];
	}

	public final String readUtf() {
		int length = convertByte(readByte());
		char chars[] = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) readShort();
		}
		// Chars are transformed only for a non-zero language index, before trim strips leading and
		// trailing spaces and control chars.
		if (Texts.languageIndex != 0)NetUtil.transform(chars);
		return new String(chars).trim();
	}

	public final void readShorts(short[] values) {
		for(int i = 0; i < values.length; i++)
			values[i] = readShort();
	}

	public final void seek(int offset) {
		position = offset;
	}

	public final void release() {
		data = null;
	}
}
