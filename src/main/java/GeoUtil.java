/**
 * Helpers of the place layers.
 */
public final class GeoUtil {
	/** The larger of the two axis distances: cheap, and enough to rank places. */
	public static int roughDistance(int x1, int y1, int x2, int y2) {
		return Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/** Orders names alphabetically, ignoring case and Vietnamese marks. */
	public static int compareNames(String a, String b) {
		return NetUtil.normalize(a).toLowerCase().compareTo(NetUtil.normalize(b).toLowerCase());
	}

	public static boolean withinView(int x, int y, int left, int top, int width, int height) {
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	/** Closes the gap at index i of the first count entries. */
	public static void removeAt(Object array, int i, int count) {
		System.arraycopy(array, i + 1, array, i, count - i - 1);
	}
}
