/**
 * Encodes an event as command 91 with eight fields in a fixed order, peer id through image name,
 * the background-picture flag as an int and the rest as strings, then passes the packet to
 * Flags.send.
 */
public final class PacketSender
{
    public static void send(String peerId, String eventName, String description, String address, String time, String pubOrPrivate, int hasBackPic, String imageName)
    {
        Packet pk = new Packet(91, ServerMessageHandler.channel);
        ByteCodec.writeString(peerId, pk);
        ByteCodec.writeString(eventName, pk);
        System.out.println("descr : " + description);
        ByteCodec.writeString(description, pk);
        System.out.println("address : " + address);
        ByteCodec.writeString(address, pk);
        ByteCodec.writeString(time, pk);
        ByteCodec.writeString(pubOrPrivate, pk);
        ByteCodec.writeInt(hasBackPic, pk);
        ByteCodec.writeString(imageName, pk);
        Flags.send(pk);
    }
}
