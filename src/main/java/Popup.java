public final class Popup {
	/** Set while a notice or friend request form waits for the user. */
	public static boolean showing;
}
