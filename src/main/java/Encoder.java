/**
 * Base64 of the UTF-8 bytes: how names and passwords travel in the login, register and profile
 * packets.
 */
public final class Encoder {
	private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < b.length; i += 3) {
			int v = (b[i] & 0xFF) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0) | (i + 2 < b.length ? b[i + 2] & 0xFF : 0);
			for (int k = 0; k < 4; k++)
				out.append(k <= b.length - i ? DIGITS.charAt(v >> (18 - 6 * k) & 0x3F) : '=');
		}
		return out.toString();
	}
}
