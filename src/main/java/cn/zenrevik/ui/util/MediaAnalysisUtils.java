/*
 * Declares an empty utility class that has no members.
 */
package cn.zenrevik.ui.util;

public class MediaAnalysisUtils
{

}
