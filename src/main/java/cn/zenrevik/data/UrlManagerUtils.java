/*
 * Builds request URL strings for the ringtone server by appending an action name and query
 * parameters to a fixed servlet address that ends in "act=". Each method only returns a string and
 * sends no request. Most list URLs fix the page size at 50 (ps) and pass the page number as pn.
 * Values are joined as plain strings, and only the search key is URL-encoded.
 */
package cn.zenrevik.data;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.util.DeviceUtils;

import java.net.URLEncoder;

public class UrlManagerUtils
{
	/**
	 * Because Host ends with "act=", each tail starts with the action name; for example,
	 * createURL("hotkey") gives Host followed by "hotkey".
	 */
	private static final String Host="http://bell.zenrevik.cn/bell/BellServlet?act=";
	private static String createURL(String str)
	{
		return Host+str;
	}
	
	/**
	 * 根据指定分类获取铃声列表
	 * @param cateID
	 * @param type
	 * @param pageIndex
	 * @return
	 */
	public static String getRingtoneList(int cateID,RequestItem.Type type,int pageIndex)
	{
		String strTail = null;
		// Both branches build the same tail, so type has no effect; for example, cateID 3 and page
		// 2 give "p_b_list&bid=3&ps=50&pn=2".
		if (type==RequestItem.Type.Latest)
		{
			strTail = "p_b_list&bid="+cateID+"&ps=50&pn="+pageIndex;
		}else
		{
			strTail = "p_b_list&bid="+cateID+"&ps=50&pn="+pageIndex;
		}
		return createURL(strTail);
	}
	
	
	/**
	 * 获取旧铃声列表
	 * @param cateID
	 * @param type
	 * @param pageIndex
	 * @return
	 */
	public static String getOldRingtoneList(int cateID,RequestItem.Type type,int pageIndex)
	{
		String strTail = null;
		String url = null;
		// Latest maps to type=new, and any other type, including null, maps to type=hot.
		if (type==RequestItem.Type.Latest)
		{
			strTail = "sublist&pid="+cateID+"&type=new"+"&ps=50" + "&pn=" + pageIndex;
			url=Host+strTail;
		}else
		{
			strTail = "sublist&pid="+cateID+"&type=hot"+"&ps=50" + "&pn=" + pageIndex;
			url=Host+strTail;
		}
		return url;
	}
	/**
	 * 获取推荐列表
	 * @param type 获取类型（最新/最热）
	 * @param pageIndex
	 * @return
	 */
	public static String getRecommondList(RequestItem.Type type,int pageIndex)
	{
		String url = null;
		String strTail = null;
		// Latest selects the "newlist" action, and any other value selects "hotlist".
		if (type == RequestItem.Type.Latest)
		{
			strTail = "newlist&ps=50" + "&pn=" + pageIndex;
		}else
		{
			strTail = "hotlist&ps=50" + "&pn=" + pageIndex;
		}
		url = createURL(strTail);
		return url;
	}
	
	/***
	 * 获取搜索结果
	 * @param key
	 * @param pageIndex
	 * @return
	 */
	public static String getSearchRequest(String key,int pageIndex)
	{
		String url = null;
		// The key is form-encoded, so "a b" becomes key=a+b.
		String strTail = "search&key="+URLEncoder.encode(key)+"&ps=50" + "&pn=" + pageIndex;
		url = createURL(strTail);
		return url;
	}
	
	/**
	 * 获取热搜词
	 * @return
	 */
	public static String getHotSearchKey()
	{
		String	url = createURL("hotkey");
		return url;
	}
	
	/**
	 * Builds the "addview" play-count URL from relid, id, the app version name and the device id;
	 * none of these values is encoded.
	 */
	public static String getPlayStatistics(String id,String relid){
		StringBuilder sb=new StringBuilder(Host);
		sb.append("addview").append("&relid=").append(relid)
		.append("&id=").append(id).append("&v=").append(DeviceUtils.VERSION_NAME)
		.append("&uid=").append(DeviceUtils.DEVICE_ID);
		return sb.toString();
	}
	
	/**
	 * 返回专辑列表
	 * @return
	 */
	public static String getSpecialList(int pageIndex)
	{
		 String url = Host+"p_c_info&pn="+pageIndex+"&ps=50";
		return url;
	}
	
	/**
	 * 返回专辑详细列表
	 * 
	 * @param pageIndex 页数
	 * @param specialID 专辑id
	 * @return
	 */
	public static String getSpecialDetailList(int pageIndex,String specialID){
		// specialID is inserted unencoded as bid, and pn comes before ps here.
		return Host+"p_c_list&bid="+specialID+"&pn="+pageIndex+"&ps=50";
	}
	
	/**
	 * 获取下载排行榜接口(总下载量),也是榜单接口
	 */
	public static String getDownLoadCountList()
	{
		// A URL with no parameters beyond the action.
		return Host+"bang_info";
	}
	
	/**
	 * 获取铃声的榜单id列表
	 * @return
	 */
	public static String getDownLoadList()
	{
		return Host+"p_b_info";
	}
	
	/**
	 * 获取周排行榜的排行
	 * @param bid 周排行铃声的榜单id
	 * @param pageIndex 页数
	 * @return
	 */
	public static String getWeekTopCountList(String bid,int pageIndex)
	{
		return Host+"bang_list&id="+bid+"&pn="+pageIndex+"&ps=50";
	}	
	
	/**
	 * 获取周排行榜铃声的列表
	 * @param bid 周排行铃声的榜单id
	 * @param pageIndex 页数
	 * @return
	 */
	public static String getWeekTopList(String bid,int pageIndex)
	{
		// Uses the same p_b_list action and bid parameter as getRingtoneList, but takes bid as a
		// string.
		return Host+"p_b_list&bid="+bid+"&pn="+pageIndex+"&ps=50";
	}	
}
