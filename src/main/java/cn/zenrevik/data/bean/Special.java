/*
 * Models a themed collection ("special") and builds lists of them from server JSON. Each parser
 * reads the id, name, info, pic and time keys of every "list" entry, but only when ret is 200.
 * getSpecialList returns a plain list or null, and getSpecialObj wraps the list with the reply's
 * total count in a JsonSpecialObj. Equality and hashing use Name, Info and ID.
 */
package cn.zenrevik.data.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Special implements Serializable {
    
	private static final long serialVersionUID = 1L;
	
    public String ImageUrl;
    public String Name;
    public String Info;
    public String ID;
    public String mTime;
    
    public Special(){
    	
    }
    
    public Special(String imageUrl, String name, String info, String id) {
        this.ImageUrl = imageUrl;
        this.Name = name;
        this.Info = info;
        this.ID = id;
    }

    /**
     * Returns null when ret is not 200 or when any key is missing or malformed; an empty "list"
     * array gives an empty list.
     */
    public static List<Special> getSpecialList(String message) {
        List<Special> listRet = new ArrayList<Special>();
        try {
            JSONObject jObj = new JSONObject(message);
            int result = jObj.getInt("ret");
            if (result == 200) {
                JSONArray jsonArray = jObj.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.opt(i);
                    Special special = new Special();
                    special.ID = jsonObj.getString("id");
                    special.Name = jsonObj.getString("name");
                    special.Info = jsonObj.getString("info");
                    // The image address comes from the "pic" key, and every value is read as a
                    // string, so a numeric id is kept as its text.
                    special.ImageUrl = jsonObj.getString("pic");
                    special.mTime = jsonObj.getString("time");
                    listRet.add(special);
                }
            } else {
                listRet = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return listRet;
    }

    /**
     * 专题列表, 并判断会否还有更多
     */
    public static JsonSpecialObj getSpecialObj(String message) {
        // Never returns null: a failed or non-200 reply gives the object with whatever specials
        // were parsed before the failure.
        JsonSpecialObj specialObj = new JsonSpecialObj();
        try {
            JSONObject jObj = new JSONObject(message);
            int result = jObj.getInt("ret");
            if (result == 200) {
                JSONArray jsonArray = jObj.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.opt(i);
                    Special special = new Special();
                    special.ID = jsonObj.getString("id");
                    special.Name = jsonObj.getString("name");
                    special.Info = jsonObj.getString("info");
                    special.ImageUrl = jsonObj.getString("pic");
                    special.mTime = jsonObj.getString("time");
                    specialObj.specialList.add(special);
                }
                // The total count is read after the list, so a missing "totalcount" keeps the
                // parsed specials but leaves mTotalCount as JsonSpecialObj sets it.
                specialObj.mTotalCount = jObj.getInt("totalcount");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return specialObj;
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Special))
            return false;
        Special ring = (Special) o;
        // TextUtils.equals treats two nulls as equal, so specials with all three fields null match
        // each other.
        return TextUtils.equals(this.Name, ring.Name) && TextUtils.equals(this.Info, ring.Info)
                && TextUtils.equals(this.ID, ring.ID);
    }

    @Override
    public int hashCode() {
        // Concatenates the same three fields equals compares, so equal specials hash alike; null
        // fields join as the text "null".
        String str = this.Name + this.Info + ID;
        return str.hashCode();
    }
}
