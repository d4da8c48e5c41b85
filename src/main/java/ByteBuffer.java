/**
 * Keeps bytes in a growable array with one cursor, position, shared by writeByte and readByte;
 * length is the furthest position written. writeByte never grows the array, so ensureCapacity must
 * run before writing past its end.
 */
public final class ByteBuffer
{
    private byte[] data;
    private int position;
    private int length;

    public ByteBuffer()
    {
        data = new byte[32];
        position = 0;
    }

    public ByteBuffer(byte[] data)
    {
        this.data = data;
        this.position = 0;
        this.length = data.length;
    }

    public final void writeByte(byte b)
    {
        data[position++] = b;
        if (position > length) length = position;
    }

    public final void ensureCapacity(int extra)
    {
        int required = position + extra;
        if (required > data.length)
        {
            byte[] expanded = new byte[required];
            // Growth is to exactly position + extra, and only the first length bytes are copied
            // across.
            System.arraycopy(data, 0, expanded, 0, length);
            data = expanded;
        }
    }

    public final byte readByte()
    {
        return data[position++];
    }

    public final byte[] getData() { return data; }

    public final int getLength()
    {
        return length;
    }
}
