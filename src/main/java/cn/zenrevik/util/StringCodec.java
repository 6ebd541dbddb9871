/*
 * Checks that every character of text fits a named charset's encoder.
 */
package cn.zenrevik.util;

import java.nio.charset.Charset;

public class StringCodec {
	public static boolean isEncodable(String text, String charset) {
		return Charset.forName(charset).newEncoder().canEncode(text);
	}
}
