/**
 * Encodes and decodes big-endian values in a packet's buffer: 8-byte longs, 4-byte ints, and
 * strings stored as a 4-byte character count followed by two bytes per UTF-16 char. Reads take
 * bytes in sequence from packet.getBuffer(), so they must follow the order the writes used, and
 * each write reserves room with ensureCapacity before appending.
 */
public final class ByteCodec {

    public static long readLong(Packet packet) {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending over the bits already
            // shifted in, so bytes 0x01 then 0xFF build 0x01FF rather than -1.
            result = (result << 8) | (0xFF & packet.getBuffer().readByte());
        }
        return result;
    }

    public static int readInt(Packet packet) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (0xFF & packet.getBuffer().readByte());
        }
        return result;
    }

    public static String readString(Packet packet) {
        int length = readInt(packet);
        // A negative count throws before any character is read, and a count of zero returns an
        // empty string.
        if (length < 0) {
            throw new IllegalArgumentException("Invalid string length: " + length);
        }
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < length; i++) {
            short ch = 0;
            for (int b = 0; b < 2; b++) {
                ch = (short) ((ch << 8) | (0xFF & packet.getBuffer().readByte()));
            }
            text.append((char) ch);
        }
        return text.toString();
    }

    public static void writeByte(byte data, Packet packet) {
        ByteBuffer buffer = packet.getBuffer();
        buffer.ensureCapacity(1);
        packet.getBuffer().writeByte(data);
    }

    public static void writeInt(int data, Packet packet) {
        ByteBuffer buffer = packet.getBuffer();
        buffer.ensureCapacity(4);
        for (int i = 3; i >= 0; i--) {
            // i << 3 is the shift in bits, so 0x01020304 goes out as 01 02 03 04.
            packet.getBuffer().writeByte((byte) (data >> (i << 3)));
        }
    }

    public static void writeString(String text, Packet packet) {
        ByteBuffer buffer = packet.getBuffer();
        int length = text.length();
        buffer.ensureCapacity(4 + (length * 2));
        // length prefix, big-endian; capacity was already reserved above
        for (int i = 3; i >= 0; i--) {
            packet.getBuffer().writeByte((byte) (length >> (i << 3)));
        }

        for (int i = 0; i < length; i++) {
            short ch = (short) text.charAt(i);
            for (int b = 1; b >= 0; b--) {
                packet.getBuffer().writeByte((byte) (ch >> (b << 3)));
            }
        }
    }
}
