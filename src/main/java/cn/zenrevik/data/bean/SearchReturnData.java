/*
 * Holds search results: songs, a total count and a network-error flag.
 */
package cn.zenrevik.data.bean;

import java.util.ArrayList;
import java.util.List;

public class SearchReturnData {
    public List<Song> ringList = new ArrayList<Song>();
    public int totalCount = 0;
    public boolean isNetError = false;
}
