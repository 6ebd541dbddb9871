/*
 * Static helpers for search hot words: one returns a fixed default list, and the other reads the
 * words from a JSON response.
 */
package cn.zenrevik.ui.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotKeyManager {
	public static List<String> addHotKeys(){
    	// Returns a new list on each call, so callers may change it freely.
    	List<String> mListHotWords = new ArrayList<String>();
    	mListHotWords.add("邓紫棋");
    	mListHotWords.add("短信");
    	mListHotWords.add("闹铃");
    	mListHotWords.add("纯音乐");
    	mListHotWords.add("搞笑");
    	mListHotWords.add("爸爸去哪儿");
    	mListHotWords.add("愿得一人心");
    	mListHotWords.add("喜欢你");
    	mListHotWords.add("来自星星的你");
    	mListHotWords.add("DJ");
		return mListHotWords;
    }
    
    /**
     * The response must be a JSON object with an integer "ret". Only 200 leads to reading the
     * array under field, taking each element's "key" string; any other code gives an empty list,
     * and any parse or cast error gives null. Example: {"ret":200,"hot":[{"key":"DJ"}]} with field
     * "hot" gives ["DJ"].
     */
    public static List<String> parseHotKeys(String response,String field){
    	List<String> mListHotWords = new ArrayList<String>();
    	try {
            JSONObject jObj = new JSONObject(response);
            int code = jObj.getInt("ret");
            if (code == 200) {
                JSONArray jsonArray = jObj.getJSONArray(field);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An element that is not a JSON object fails the cast, which lands in the
                    // catch and returns null.
                    JSONObject json = (JSONObject) jsonArray.opt(i);
                    mListHotWords.add(json.getString("key"));
                }
            }
			return mListHotWords;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
