/*
 * Percent-encodes a URL's UTF-8 bytes: a space becomes '+', bytes 0x7F and above become %XX, and
 * all other bytes are copied unchanged as characters.
 */
package jp.co.welrofen.android.util;

import java.io.UnsupportedEncodingException;

public class UrlNormalizer {
	public static String encode( String url ) {
		char[] hex1dig = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer result = new StringBuffer(300);
		byte[] ba = null;
		try {
			ba = url.getBytes("UTF-8");
			for (byte b : ba) {
				int n = b;
				if (n < 0) {
					// Bytes are signed, so 0xC3 arrives as -61 and becomes 195, which splits into
					// the hex digits C and 3, giving "%C3".
					n += 0x100;
				}
				if (n == 0x20) {
					result.append('+');
				}else if (n >= 0x7F) {
					result.append('%').append(hex1dig[n >> 4]).append(hex1dig[n & 0x0F]);
				}else {
					result.append((char) b);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

}
