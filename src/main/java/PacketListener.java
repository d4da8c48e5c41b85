/**
 * Receives the packets of one channel from the PacketReader thread.
 */
public abstract class PacketListener {
	public final void onPacket(Packet pk) {
		dispatchMessage(pk, pk.getCommand());
	}

	/** The server ended the connection. */
	public final void onClose() {
		onDisconnect();
	}

	protected abstract void dispatchMessage(Packet pk, int cmd);

	public abstract void onDisconnect();

	public abstract void onConnectFailed();
}
