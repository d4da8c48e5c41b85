/**
 * Integer geometry in map units for the street graph.
 */
public final class Geometry {
	/** The point of the segment nearest to the last point given to segmentDistance. */
	public static int nearestX;
	public static int nearestY;

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		long dx = x2 - x1;
		long dy = y2 - y1;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Squared distance from (px, py) to the segment; the nearest point is left in nearestX,
	 * nearestY.
	 */
	public static int segmentDistance(int x1, int y1, int x2, int y2, int px, int py) {
		long dx = x2 - x1;
		long dy = y2 - y1;
		long len = dx * dx + dy * dy;
		long t = len == 0 ? 0 : (px - x1) * dx + (py - y1) * dy;
		if (t <= 0 || len == 0) {
			nearestX = x1;
			nearestY = y1;
		} else if (t >= len) {
			nearestX = x2;
			nearestY = y2;
		} else {
			nearestX = (int) (x1 + dx * t / len);
			nearestY = (int) (y1 + dy * t / len);
		}
		long ex = px - nearestX;
		long ey = py - nearestY;
		long d = ex * ex + ey * ey;
		return d > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) d;
	}

	/**
	 * Heading from the first point to the second in eighths of a turn, counter-clockwise on the
	 * screen: 0 east, 2 north, 4 west, 6 south.
	 */
	public static int direction(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y1 - y2;
		// tan(22.5 degrees) is about 0.414
		if (abs(dy) * 1000 <= abs(dx) * 414)
			return dx >= 0 ? 0 : 4;
		if (abs(dx) * 1000 <= abs(dy) * 414)
			return dy >= 0 ? 2 : 6;
		if (dx > 0)
			return dy > 0 ? 1 : 7;
		return dy > 0 ? 3 : 5;
	}

	/**
	 * Appends value unless the first count entries hold it; returns the new count.
	 */
	public static int addUnique(short value, short[] values, int count) {
		for (int i = 0; i < count; i++)
			if (values[i] == value)
				return count;
		values[count] = value;
		return count + 1;
	}
}
