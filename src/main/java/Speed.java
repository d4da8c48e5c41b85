public final class Speed {
	/** Pixels the map scrolls each tick while 2, 4, 6 or 8 is held. */
	public static int step = 8;
}
