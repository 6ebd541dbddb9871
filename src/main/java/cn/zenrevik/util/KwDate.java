/*
 * A Date holding its creation time, which toFormatString formats with a pattern in the US locale.
 */
package cn.zenrevik.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The time at which it was made. */
public class KwDate extends Date {
	private static final long serialVersionUID = 1L;

	public String toFormatString(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(this);
	}
}
