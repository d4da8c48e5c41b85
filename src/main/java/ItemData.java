/**
 * Holds four texts, a count and two indexes that start at -1.
 */
public final class ItemData {
	public String text, address, label, hint;
	public int selectedIndex = -1;
	public int hoverIndex = -1;
	public int count;
}
