import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Road drawing in the current colour.
 */
public final class DrawUtil {
	/**
	 * A line width pixels thick: parallel lines stacked across the line's minor axis.
	 */
	public static void drawThickLine(int x1, int y1, int x2, int y2, int width, Graphics g) {
		int from = -(width - 1) / 2;
		boolean flat = Math.abs(x2 - x1) >= Math.abs(y2 - y1);
		for (int i = from; i < from + width; i++) {
			if (flat)
				g.drawLine(x1, y1 + i, x2, y2 + i);
			else
				g.drawLine(x1 + i, y1, x2 + i, y2);
		}
	}

	/**
	 * The outline of a road: the full width, with round-ish ends so joined edges meet cleanly.
	 */
	public static void drawRoadOutline(int x1, int y1, int x2, int y2, int width, Graphics g) {
		drawThickLine(x1, y1, x2, y2, width, g);
		g.fillArc(x1 - width / 2, y1 - width / 2, width, width, 0, 360);
		g.fillArc(x2 - width / 2, y2 - width / 2, width, width, 0, 360);
	}

	/** A dashed line, for district borders. */
	public static void drawBorderLine(int x1, int y1, int x2, int y2, Graphics g) {
		g.setStrokeStyle(Graphics.DOTTED);
		drawThickLine(x1, y1, x2, y2, 2, g);
		g.setStrokeStyle(Graphics.SOLID);
	}

	/**
	 * Writes the name at the middle of the longest segment of the polyline, when it fits there.
	 */
	public static void drawLabelAlongPath(String name, short[] xs, short[] ys, int count, Graphics g) {
		int best = -1;
		int bestLength = 0;
		for (int i = 1; i < count; i++) {
			int length = Geometry.distance(xs[i - 1], ys[i - 1], xs[i], ys[i]);
			if (length > bestLength) {
				bestLength = length;
				best = i;
			}
		}
		Font font = Fonts.labelFont;
		if (best < 0 || name == null || font.stringWidth(name) > bestLength)
			return;
		g.setFont(font);
		Painter.drawLabel(name, (xs[best - 1] + xs[best]) / 2, (ys[best - 1] + ys[best]) / 2 + font.getHeight() / 2,
				Graphics.BASELINE | Graphics.HCENTER, 0x333333, 0xffffff, g);
	}
}
