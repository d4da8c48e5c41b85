import javax.microedition.lcdui.Font;

public final class Fonts {
	/** Map labels: street names and landmark places. */
	public static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
