/**
 * Pairs a command code and a channel with a ByteBuffer payload that fields are written to or read
 * from in order. The three-argument form wraps received bytes, so reads start at position zero;
 * the other constructors start with an empty buffer.
 */
public final class Packet
{
    private int command;
    private ByteBuffer buffer;
    private int channel;

    public Packet()
    {
        buffer = new ByteBuffer();
    }

    public Packet(int command, int channel)
    {
        this.command = command;
        // The channel argument is not stored: every packet built here goes on ServerMessageHandler.channel.
        this.channel = ServerMessageHandler.channel;
        buffer = new ByteBuffer();
    }

    Packet(int cmd, int channel, byte[] data)
    {
        command = cmd;
        this.channel = channel;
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

    protected final int getChannel()
    {
        return channel;
    }
}
