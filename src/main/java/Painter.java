import javax.microedition.lcdui.Graphics;

/**
 * Text labels and framed rows of the overlays.
 */
public final class Painter {
	/**
	 * Text in the current font with a one pixel halo, so it stays readable on the map.
	 */
	public static void drawLabel(String text, int x, int y, int anchor, int color, int haloColor, Graphics g) {
		if (text == null)
			return;
		g.setColor(haloColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A filled box with a border and a light inner edge, the text in the border colour.
	 */
	public static void drawRow(Graphics g, int x, int y, int width, int height, int borderColor, int lightColor, int fillColor, String text) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(lightColor);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
		if (text != null && text.length() > 0)
			g.drawString(text, x + 4, y + (height - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
}
