/**
 * Command code plus a byte payload.
 */
public final class Packet
{
    private int command;
    private ByteBuffer buffer;
    private int size;

    public Packet()
    {
        buffer = new ByteBuffer();
    }

    public Packet(int command, int size)
    {
        this.command = command;
        // The size argument is not stored; size is set to 0x17 here whatever is passed.
        this.size = 0x17;
        buffer = new ByteBuffer();
    }

    /**
     * Wraps the given array for reading, starting at position 0.
     */
    Packet(int cmd, int size, byte[] data)
    {
        command = cmd;
        this.size = size;
        buffer = new ByteBuffer(data);
    }

    public final int getCommand()
    {
        return command;
    }

    public final ByteBuffer getBuffer()
    {
        return buffer;
    }

    protected final int getSize()
    {
        return size;
    }
}
