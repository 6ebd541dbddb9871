/*
 * Mutable holder for one result's format, URL, bitrate and sig value, with no behavior of its own.
 */
package cn.zenrevik.util;

public class ASLResult {
	public String format;
	public String url;
	public int bitrate;
	public String sig;
}
