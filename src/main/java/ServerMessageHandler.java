/**
 * Turns each incoming packet into a call on one static SharedMapClient: dispatchMessage switches
 * on the command code, reads the packet's fields in wire order where a case needs them, and calls
 * the matching handler method. Most negative codes are bare status replies, while six positive
 * codes hand the whole packet on unread. setHandler has to run before any packet or disconnect
 * arrives, since handler is used without a null check. getInstance hands out one lazily created
 * instance, and the static channel is what Packet stamps on outgoing packets.
 */
public final class ServerMessageHandler extends PacketListener
{
    /**
     * Static, so every instance shares it; it stays null until setHandler is called.
     */
    private static SharedMapClient handler = null;
    private static ServerMessageHandler instance = null;

    public ServerMessageHandler()
    {
    }

    public static void setHandler(SharedMapClient handler)
    {
        ServerMessageHandler.handler = handler;
    }

    public static ServerMessageHandler getInstance()
    {
        // Created on the first call and returned unchanged afterwards.
        if (instance == null)
        {
            instance = new ServerMessageHandler();
        }
        return instance;
    }

    /**
     * Public and mutable; Packet(int, int) copies its current value into every packet it builds,
     * so a change applies only to packets created later.
     */
    public static int channel = 0x17;

    public final void onConnectFailed()
    {
        // Only logged; the handler is not told of a failed connection.
        System.out.println("connection fail");
    }

    public final void onDisconnect()
    {
        System.out.println(" CALL DISCONNECT IN VISKY");
        // A dropped connection goes to onConnectionLost, which is separate from the server's -1
        // reply that calls onDisconnected.
        handler.onConnectionLost();
    }

    /**
     * Every read advances through the payload, so a case must read fields in the exact order the
     * server writes them, even the ones it discards.
     */
    protected final void dispatchMessage(Packet pk, int cmd)
    {
        System.out.println("Bean received : " + cmd);
        // There is no default branch: codes not listed, such as -7 and -4, are ignored without
        // reading the payload.
        switch (cmd)
        {
            case -20:
                handler.onSuccess();
                return;

            case -19:
                handler.onFailure();
                return;

            case -18:
                handler.onBlockFail();
                return;

            case -17:
                handler.onUpdateSuccess();
                return;

            case -16:
                handler.onMessageNotice();
                return;

            case -15:
                System.out.println(" blacklist success receive");
                handler.onBlockSuccess();
                return;

            case -14:
                handler.onError();
                return;

            case -13:
                handler.onRegisterFail();
                return;

            case -12:
                handler.onSessionEnded();
                return;

            case -11:
                handler.onRemoveFriendSuccess();
                return;

            case -10:
                handler.onUnblockFail();
                return;

            case -9:
                handler.onRequestDenied();
                return;

            case -8:
                handler.onUnblockSuccess();
                return;

            // Shares onRegisterFail with -13, so the handler cannot tell these two codes apart.
            case -6:
                handler.onRegisterFail();
                return;

            // Payload order: username, contact, chat count as int, then the gender as one raw byte.
            case -5:
            {
                System.out.println(" login success called");
                String username = ByteCodec.readString(pk);
                String contact = ByteCodec.readString(pk);
                int nChats = ByteCodec.readInt(pk);
                byte gender = pk.getBuffer().readByte();
                handler.onLoginSuccess(username, contact, nChats, gender);
                return;
            }
            case -3:
                handler.onRegisterSuccess();
                return;

            case -2:
                handler.onLoginFail();
                return;

            case -1:
                handler.onDisconnected();
                return;

            case 92:
            {
                // The friend list, like codes 94, 101, 102, 116 and 119, is passed with its
                // payload unread for the handler to parse.
                handler.onFriendList(pk);
                return;
            }
            case 94:
            {
                handler.onEventsReceived(pk);
                return;
            }
            case 96:
            {
                // Two strings in order: the friend's name, then the new status text.
                String name = ByteCodec.readString(pk);
                String status = ByteCodec.readString(pk);
                handler.updateFriendStatus(name, status);
                return;
            }
            // Contact, gender and level are read only to reach the coordinates. Coordinates arrive
            // as text, and Float.parseFloat throws NumberFormatException on malformed input.
            case 98:
            {
                String name = ByteCodec.readString(pk);
                String contact = ByteCodec.readString(pk);
                byte gender = pk.getBuffer().readByte();
                int level = ByteCodec.readInt(pk);
                float lon = Float.parseFloat(ByteCodec.readString(pk));
                float lat = Float.parseFloat(ByteCodec.readString(pk));
                handler.updateFriendPosition(name, lon, lat);
                return;
            }
            case 99:
            {
                System.out.println("One user logout");
                // A single string, the name of the friend who went offline.
                String name = ByteCodec.readString(pk);
                handler.onFriendOffline(name);
                return;
            }
            case 100:
            {
                String name = ByteCodec.readString(pk);
                // Coordinates arrive as text, lon before lat, and are parsed as in case 98.
                float lon = Float.parseFloat(ByteCodec.readString(pk));
                float lat = Float.parseFloat(ByteCodec.readString(pk));
                handler.onFriendOnline(name, lon, lat);
                return;
            }
            case 101:
            {
                handler.onOfflineMessages(pk);
                return;
            }
            case 102:
            {
                handler.onPlacesReceived(pk);
                return;
            }
            case 104:
            {
                // Name, then an accompanying message; the handler is called before the two values
                // are logged.
                String name = ByteCodec.readString(pk);
                String message = ByteCodec.readString(pk);
                handler.onFriendRequest(name, message);
                System.out.println("username : " + name);
                System.out.println("intro : " + message);
                return;
            }
            case 105:
            {
                String from = ByteCodec.readString(pk);
                // This second string is read only to move past it and is not passed on.
                ByteCodec.readString(pk);
                String title = ByteCodec.readString(pk);
                // address and detail are handed on as raw strings; only the place coordinates are
                // parsed to float.
                String address = ByteCodec.readString(pk);
                String detail = ByteCodec.readString(pk);
                float lon = Float.parseFloat(ByteCodec.readString(pk));
                float lat = Float.parseFloat(ByteCodec.readString(pk));
                System.out.println(" Place message : " + title + lon + " " + lat);
                handler.onPlaceMessage(from, title, address, detail, lon, lat);
                return;
            }
            case 106:
            {
                // Begins with the same fields as case 98, adds a status string, and passes every
                // field to the handler.
                String name = ByteCodec.readString(pk);
                String contact = ByteCodec.readString(pk);
                byte gender = pk.getBuffer().readByte();
                int level = ByteCodec.readInt(pk);
                float lon = Float.parseFloat(ByteCodec.readString(pk));
                float lat = Float.parseFloat(ByteCodec.readString(pk));
                String status = ByteCodec.readString(pk);
                handler.onAddFriendSuccess(name, contact, gender, level, lon, lat, status);
                return;
            }
            case 109:
            {
                String name = ByteCodec.readString(pk);
                // receiver is read only to reach the message field.
                String receiver = ByteCodec.readString(pk);
                String message = ByteCodec.readString(pk);
                System.out.println("username : " + name);
                System.out.println("message : " + pk);
                // The handler takes the message text first and the name read first second.
                handler.onChatMessage(message, name);
                return;
            }
            case 110:
            {
                System.out.println("login on different mobile");
                // Treated like -12: both end the session through onSessionEnded.
                handler.onSessionEnded();
                return;
            }
            case 116:
            {
                handler.onBlockList(pk);
                return;
            }
            case 119:
            {
                handler.onUsersOnline(pk);
                return;
            }
            case 120:
            {
                String text = ByteCodec.readString(pk);
                int time = ByteCodec.readInt(pk);
                System.out.println("receive inform : " + text);
                // The text and the int read after it go to showCanvasText; break has the same
                // effect as the other cases' return, as nothing follows the switch.
                handler.showCanvasText(text, time);
                break;
            }
        }

    }
}
