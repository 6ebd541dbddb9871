/*
 * Declares an empty public class that has no fields or methods.
 */
package cn.zenrevik.util;

public class KwMediaPlayer {
}
