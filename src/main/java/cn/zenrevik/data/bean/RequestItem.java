/*
 * Describes one screen request: which fragment to show (FragType), the list and sub-list types,
 * plus an id and a name. getSrcKey turns ListType into a label string, and newInstance maps
 * FragType to the matching fragment factory. The class implements Serializable with a fixed
 * version id.
 */
package cn.zenrevik.data.bean;

import android.text.TextUtils;

import cn.zenrevik.ui.CategoryListFragment;
import cn.zenrevik.ui.DownloadListFragment;
import cn.zenrevik.ui.RingtoneListFragment;
import cn.zenrevik.ui.SpecialListFragment;
import cn.zenrevik.ui.TopListFragment;
import cn.zenrevik.ui.util.BaseFragment;

import java.io.Serializable;

public class RequestItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** 请求项类型 */
    public enum FragmentType
    {
	/** 铃声列表 */
	RingtoneList,
	/** 分类列表 */
	Category,
	/** 下载列表 */
	Download,
	/** 自制铃声列表 */
	Custom,
	/** 当前铃声 */
	CurRingtone,
	/** 专辑 */
	Special,
	/** 排行榜列表 */
	Top;
    }

    public enum Type
    {
	/** 未知 */
	None,
	/** 最新 */
	Latest,
	/** 最热 */
	Hottest,
	/** 推荐 */
	Recommend,
	/** 分类 */
	Category,
	/** 热搜词 */
	HotSearch,
	/** 用户搜索 */
	UserSearch,
	/** 下载 */
	Download,
	/** 自制 */
	Custom,
	/** 专辑 */
	Specialdetail,
	/** 排行榜列表 */
	Top,

    }

    public FragmentType FragType;
    public Type ListType;
    public Type SubType;
    public int ID;
    public String Name;

    /**
     * 构造方法
     */
    public RequestItem(FragmentType type)
    {
	// Only FragType is set, so ListType and SubType stay null, ID is 0 and Name is null.
	FragType = type;
    }

    /**
     * 构造方法
     */
    public RequestItem(FragmentType fragType, Type listType, Type subType,
	    int id, String name)
    {
	FragType = fragType;
	ListType = listType;
	SubType = subType;
	ID = id;
	Name = name;
    }

    /**
     * 获取url中的参数srckey
     * 
     * @return
     */
    public String getSrcKey()
    {
	String key = "";
	// Switching on a null ListType throws NullPointerException, so ListType must be set before
	// this is called.
	switch (ListType)
	{
	case Latest:
	    key = "最新";
	    break;
	case Hottest:
	    key = "最热";
	    break;
	// Category and Top return Name as is, even when it is null.
	case Category:
	    key = Name;
	    break;
	case HotSearch:
	    key = "搜索热词";
	    break;
	case UserSearch:
	    key = "搜索";
	    break;
	case Download:
	    key = "下载";
	    break;
	case Custom:
	    key = "自制铃声";
	    break;
	case Specialdetail:
		key="专题";
		break;
	case Top:
		key=Name;
		break;
	default:
	    // None, Recommend and any other type not listed reach this branch; a null or empty Name
	    // gives "None".
	    key = TextUtils.isEmpty(Name) ? "None" : Name;
	    break;
	}
	return key;
    }

    /**
     * 创建各个类型项对应的实例
     * 
     * @param item
     * @return
     */
    public static BaseFragment newInstance(RequestItem item)
    {
	BaseFragment bf = null;
	// A null FragType throws here; Download and Custom share one factory, and CurRingtone gets
	// null, so callers must handle a null fragment.
	switch (item.FragType)
	{
	case RingtoneList:
	    bf = RingtoneListFragment.newInstance(item);
	    break;
	case Category:
	    bf = CategoryListFragment.newInstance(item);
	    break;
	case Download:
	    bf = DownloadListFragment.newDownloadListInstance(item);
	    break;
	case Custom:
	    bf = DownloadListFragment.newDownloadListInstance(item);
	    break;
	case Special:
		bf = SpecialListFragment.newInstance(item);
	    break;
	case Top:
		bf = TopListFragment.newInstance(item);
		break;
	default:
	    break;
	}
	return bf;
    }

}
