/*
 * Models a ringtone and converts it to and from the server's JSON. The parsers read the id, name,
 * size, playcnt, url and duration keys of each entry, and only when the reply's ret is 200;
 * listToJsonArray and both toJsonString overloads write those same six keys back under ret 200.
 * Flat lists come back as JsonReturnData or a List, and ranking lists as RingtoneGroup objects.
 * getRingInfo turns a parsed object into a cached display line, and equals and hashCode both rely
 * on Name, Url and ID.
 */
package cn.zenrevik.data.bean;

import android.text.TextUtils;

import cn.zenrevik.ui.util.RingtoneGroup;
import cn.zenrevik.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ringtone {
    
	/**
	 * Key names for the reply's total count, download list, listen list and status code;
	 * LISTEN_LIST is also the key the single-argument parse reads for groups.
	 */
	public static final String TATALCOUNT = "totalcount";
    public static final String DOWNLOAD_LIST = "downloadlist";
    public static final String LISTEN_LIST = "list";
    public static final String RET = "ret";
    public int ID;
    public long FileSize;
    public String Name;
    public int PlayCount;
    public String Artist;
    public String Url;
    public int Duration;
	public String Src;

    /**
     * New objects start as net ringtones that are not playing; no parser in this class changes
     * these two fields.
     */
    public PlayState State = PlayState.None;
    public RingType Type = RingType.Net;
    
	/**
	 * Each display string is built on the first getRingInfo call for its branch and reused
	 * afterwards, so Duration, FileSize and PlayCount must be set before that call.
	 */
	private String mNetInfo;
	private String mSystemInfo;
	
	public boolean mExpand = false;
	

    public enum PlayState {
        None, Buffering, Playing, Pause, Failed
    };

    public enum RingType {
        Net, System, Custom, Empty
    }
    


    public Ringtone() {
    }

    public Ringtone(int id, String name, int playCount) {
        this.ID = id;
        this.Name = name;
        this.PlayCount = playCount;
    }
    
    
    
    /**
     * Builds the net layout only when Type is Net and the caller asks for it; every other
     * combination gets the shorter system layout.
     */
    public String getRingInfo(boolean isNetRing){
    	String msg;
    	if(Type == RingType.Net&&isNetRing)
    	{
    		if(mNetInfo == null){
    			StringBuilder sb = new StringBuilder();
        		// Duration is split into minutes and seconds, e.g. 125 gives 02:05.
        		sb.append(String.format("%02d:%02d", Duration/60,Duration%60)).append("　");
        		
        		String playCount;
        		// Counts above 5000 are rounded to the nearest ten thousand, e.g. 12000 becomes
        		// (12000+5000)/10000 = 1, shown as 1万, and 15000 becomes 2万; 5000 itself prints as
        		// 5000.
        		if(PlayCount > 5000){
        			playCount = ((PlayCount+5000)/10000)+"万";
        		}else{
        			playCount = PlayCount+"";
        		}
        		// FileSize is shown in whole kilobytes padded on the right to six characters, e.g.
        		// 3500 bytes gives "3k" plus four spaces, so the play count column lines up.
        		sb.append(String.format("%-6s", (FileSize/1024)+"k")).append("　播放量:").append(playCount);
        		mNetInfo = sb.toString();
    		}  
    		return mNetInfo;
    	}else{
    		if(mSystemInfo == null){
    			StringBuilder sb = new StringBuilder();
        		sb.append(String.format("%02d:%02d", Duration/60,Duration%60)).append("\t");
        		// The space flag with width 4 pads the kilobyte count on the left, e.g. 2048 bytes
        		// gives "   2k".
        		sb.append(String.format("% 4d", FileSize/1024)).append("k");
        		mSystemInfo = sb.toString();
    		}  
    		return mSystemInfo;
    	}
    	
    }

    /**
     * 解析歌曲列表, 并判断会否还有更多
     * 
     */
    public static JsonReturnData parse(String json, String listName, String totalCountName) {
        // A reply whose ret is not 200 leaves data with an empty ringList; on a JSONException the
        // entries parsed before the failure are kept.
        JsonReturnData data = new JsonReturnData();
        try {
            JSONObject jObj = new JSONObject(json);
            int result = jObj.getInt(RET);
            if (result == 200) {
                JSONArray jsonArray = jObj.getJSONArray(listName);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.opt(i);
                    Ringtone ringtone = new Ringtone();
                    ringtone.ID = jsonObj.getInt("id");
                    ringtone.Name = jsonObj.getString("name");
                    // The JSON size is read as an int and widened into the long field.
                    ringtone.FileSize = jsonObj.getInt("size");
                    ringtone.PlayCount = jsonObj.getInt("playcnt");
                    ringtone.Url = jsonObj.getString("url");
                    ringtone.Duration = jsonObj.getInt("duration");
                    data.ringList.add(ringtone);
                }
                // The total count is read after the list, so a missing total-count key keeps the
                // parsed list but leaves totalCount as JsonReturnData sets it.
                data.totalCount = jObj.getInt(totalCountName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    // 解析铃声列表
    public static List<Ringtone> parse(String message, String key) {
        List<Ringtone> listRet = new ArrayList<Ringtone>();
        try {
            JSONObject jObj = new JSONObject(message);
            int result = jObj.getInt(RET);
            if (result == 200) {
                JSONArray jsonArray = jObj.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.opt(i);
                    Ringtone ringtone = new Ringtone();
                    ringtone.ID = jsonObj.getInt("id");
                    ringtone.Name = jsonObj.getString("name");
                    ringtone.FileSize = jsonObj.getInt("size");
                    ringtone.PlayCount = jsonObj.getInt("playcnt");
                    ringtone.Url = jsonObj.getString("url");
                    ringtone.Duration = jsonObj.getInt("duration");
                    listRet.add(ringtone);
                }
            }
            // A non-200 reply gives an empty list, while any exception gives null, so callers must
            // handle both.
            return listRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 解析榜单歌曲返回集合类型
    public static List<RingtoneGroup> parse(String json) {
        List<RingtoneGroup> listRet = new ArrayList<RingtoneGroup>();
        try {
            JSONObject jObj = new JSONObject(json);
            int result = jObj.getInt(RET);
            if (result == 200) {
            	// optJSONArray returns null rather than throwing, so a reply without "list" yields
            	// an empty result.
            	JSONArray tops  = jObj.optJSONArray("list");
            	if(tops != null){
            		int topsSize = tops.length();
                	if(topsSize > 0){
                		for(int i = 0; i < topsSize; i++){
                			JSONObject object = tops.optJSONObject(i);
                			String topName = object.optString("name");
                			// The group's first argument is its position in the reply; its mId
                			// comes from the entry's id, or 0 when that key is absent.
                			RingtoneGroup ringtoneGroup = new RingtoneGroup(i, topName);
                			ringtoneGroup.mId = object.optInt("id");
                			JSONArray ringTones  = object.optJSONArray("list");
                			if(ringTones != null){
                				int topSize = ringTones.length();
                				if(topSize > 0){
                					for(int j = 0; j < topSize; j++){
                						JSONObject jsonObj = ringTones.optJSONObject(j);
                						Ringtone ringtone = new Ringtone();
                						ringtone.ID = jsonObj.getInt("id");
                						ringtone.Name = jsonObj.getString("name");
                						ringtone.FileSize = jsonObj.getInt("size");
                						ringtone.PlayCount = jsonObj.getInt("playcnt");
                						ringtone.Url = jsonObj.getString("url");
                						ringtone.Duration = jsonObj.getInt("duration");
                						ringtoneGroup.addRingtone(ringtone);
                					}
                				}
                			}else{
                				// A group with no inner "list" array stops parsing and returns
                				// only the groups added before it.
                				return listRet;
                			}
                			listRet.add(ringtoneGroup);
                		}
                	}
            	}
            	
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listRet;
    }
    
    
    //解析ringcount榜单返回集合类型
    public static List<RingtoneGroup> parseCount(String json){
    	// Two fixed rankings are read, weekly downloads from "dlist" and weekly listens from
    	// "llist", as groups with position and id 1 and 2.
    	String[] keyStrings = new String[]{"dlist","llist"};
		String[] groupNames = new String[]{"周下载排行","周试听排行"};
        List<RingtoneGroup> listRet = new ArrayList<RingtoneGroup>();
        RingtoneGroup ringtoneGroup;
        try {
        	 
            JSONObject jObj = new JSONObject(json);
            int result = jObj.getInt(RET);
            if (result == 200) {
            	for(int i = 0; i < keyStrings.length;i++){
            		ringtoneGroup = new RingtoneGroup(i+1, groupNames[i]);
            		ringtoneGroup.mId = i+1;
            		JSONArray jsonArray = jObj.getJSONArray(keyStrings[i]);
            		int size;
                    // Each ranking is cut to Constants.FIND_TOP_MAX_NUM entries, e.g. 50 entries
                    // with a cap of 10 keep the first 10.
                    if(jsonArray.length() > Constants.FIND_TOP_MAX_NUM){
                    	size = Constants.FIND_TOP_MAX_NUM;
                    }else{
                    	size = jsonArray.length();
                    }
            		if(jsonArray.length() > 0){
                        for (int j = 0; j < size; j++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.opt(j);
                            Ringtone ringtone = new Ringtone();
                            ringtone.ID = jsonObj.getInt("id");
                            ringtone.Name = jsonObj.getString("name");
                            ringtone.FileSize = jsonObj.getInt("size");
                            ringtone.PlayCount = jsonObj.getInt("playcnt");
                            ringtone.Url = jsonObj.getString("url");
                            ringtone.Duration = jsonObj.getInt("duration");
                            ringtoneGroup.addRingtone(ringtone);
                        }
                    }
            		listRet.add(ringtoneGroup);
            	}
            	
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other parsers, a missing ranking key or any other failure discards both
            // groups and returns null.
            return null;
        }
        return listRet;
    }
    
	public static String toJsonString(List<Ringtone> ringtones) {
		JSONObject jObj = new JSONObject();
		try {
			// Writing ret 200 and the "list" key lets parse(json, LISTEN_LIST) read this string
			// back.
			jObj.put(RET, 200);
			jObj.put(LISTEN_LIST, listToJsonArray(ringtones));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
    
	public static JSONArray listToJsonArray(List<Ringtone> ringtones) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj;
		Ringtone ring;
		try {
			// A null list throws inside the try and is caught, giving an empty array; on a failure
			// partway through, the entries already put are kept.
			for (int i = 0; i < ringtones.size(); i++) {
				ring = ringtones.get(i);
				jsonObj = new JSONObject();
				// Only the six keys the parsers read are written; State, Type, Artist and Src are
				// not saved.
				jsonObj.put("id", ring.ID);
				jsonObj.put("size", ring.FileSize);
				jsonObj.put("name", ring.Name);
				jsonObj.put("playcnt", ring.PlayCount);
				jsonObj.put("url", ring.Url);
				jsonObj.put("duration", ring.Duration);
				jsonArray.put(jsonObj);	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
    
    public static String toJsonString(List<Ringtone> listenRings,
			List<Ringtone> downloadRings) {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put(RET, 200);
			// The two lists go under "list" and "downloadlist", each readable by parse with the
			// matching key.
			jObj.put(LISTEN_LIST, listToJsonArray(listenRings));
			jObj.put(DOWNLOAD_LIST, listToJsonArray(downloadRings));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}

    @Override
    public boolean equals(Object o) {
        // Two ringtones match when ID is equal and Name and Url are equal, with two nulls counting
        // as equal.
        if (o == null || !(o instanceof Ringtone))
            return false;
        Ringtone ring = (Ringtone) o;
        return TextUtils.equals(this.Name, ring.Name) && TextUtils.equals(this.Url, ring.Url)
                && this.ID == ring.ID;
    }

    @Override
    public int hashCode() {
        // Null fields join as the text "null", so objects that are equal still produce the same
        // hash.
        String str = this.Name + ID + this.Url;
        return str.hashCode();
    }
}
