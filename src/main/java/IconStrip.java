import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into frames of width x height, numbered left to right, then row by row.
 */
public final class IconStrip {
	private Image image;
	private int width;
	private int height;
	private int columns;

	public IconStrip(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
		columns = image == null ? 1 : Math.max(1, image.getWidth() / width);
	}

	public final void draw(int frame, int x, int y, int anchor, Graphics g) {
		if (image == null || frame < 0 || (frame / columns + 1) * height > image.getHeight())
			return;
		g.drawRegion(image, frame % columns * width, frame / columns * height, width, height, Sprite.TRANS_NONE, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
