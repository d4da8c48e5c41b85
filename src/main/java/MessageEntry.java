/**
 * One chat in the messages panel: the last message above a text field to type the answer in.
 */
public final class MessageEntry {
	public boolean active;
	public ChatMessage header = new ChatMessage();
	public TextInputField input;
	/** Own user name, put before what is sent. */
	public String senderId;
	/** The user this chat is with. */
	public String name;
	public MapScreen owner;

	public MessageEntry(MapScreen owner, int x, int y, int width, int height) {
		this.owner = owner;
		int inputHeight = GameScreen.smallFont.getHeight() + 6;
		header.x = x;
		header.y = y;
		header.width = width - 1;
		header.height = height - inputHeight;
		input = new TextInputField(x, y + height - inputHeight, width - 1, inputHeight);
	}
}
