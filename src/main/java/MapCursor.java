import javax.microedition.lcdui.Graphics;

/**
 * The cursor over the map, in screen pixels. Each move names what lies under it.
 */
public final class MapCursor {
	public int x;
	public int y;
	/** Scrolling with 2/4/6/8 works while the cursor is shown. */
	public boolean active = true;
	private GameScreen owner;

	public MapCursor(GameScreen owner) {
		this.owner = owner;
	}

	/** Kept inside the map area, above the toolbar. */
	public final void setPosition(int px, int py) {
		x = Math.max(0, Math.min(px, MapScreen.screenWidth - 1));
		y = Math.max(0, Math.min(py, MapScreen.screenHeight - 1));
		if (owner.world.mapLoaded)
			owner.world.moveCursor(x, y);
	}

	public final void moveBy(int dx, int dy) {
		setPosition(x + dx, y + dy);
	}

	public final void paint(Graphics g) {
		if (!active)
			return;
		g.setColor(0x000000);
		g.drawLine(x - 6, y, x - 2, y);
		g.drawLine(x + 2, y, x + 6, y);
		g.drawLine(x, y - 6, x, y - 2);
		g.drawLine(x, y + 2, x, y + 6);
		g.setColor(0xff0000);
		g.drawRect(x - 1, y - 1, 2, 2);
	}
}
