/*
 * Paints the box white with a blue border, then the text broken into lines at any character in
 * GameScreen.smallFont; lines that would fall below the box are dropped.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The last message of a chat, wrapped to the width of its box.
 */
public final class ChatMessage {
	int x, y, width, height;
	private String text = "";

	public final void setText(String s) {
		text = s == null ? "" : s;
	}

	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0x0080c0);
		g.drawRect(x, y, width, height);
		g.setFont(GameScreen.smallFont);
		int lineHeight = GameScreen.smallFont.getHeight();
		int ty = y + 2;
		int start = 0;
		for (int i = 1; i <= text.length() && ty + lineHeight <= y + height; i++) {
			// The width counts char i too, so a line ends just before the char that would pass
			// width - 6.
			if (i == text.length() || GameScreen.smallFont.substringWidth(text, start, i + 1 - start) > width - 6) {
				g.drawSubstring(text, start, i - start, x + 3, ty, Graphics.TOP | Graphics.LEFT);
				start = i;
				ty += lineHeight;
			}
		}
	}
}
