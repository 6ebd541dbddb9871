/*
 * A named group holding a list of Ringtones, an icon resource and a current ring. getRingTones
 * returns the live list, so changes made through it change the group.
 */
package cn.zenrevik.ui.util;

import android.text.TextUtils;

import cn.zenrevik.data.bean.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class RingtoneGroup {

	public int mId;// 分组ID
	public String mGroupName;// 分组名称
	public int mIconRid;// 分组ICOn
	public Ringtone mCurRing;
	public int mGroupID;
	private List<Ringtone> mList = new ArrayList<>();

	public RingtoneGroup(int id, String name) {
		mGroupID = id;
		mGroupName = name;
	}

	public void setIconRid(int rid) {
		mIconRid = rid;
	}

	public void addRingtone(Ringtone ringtone) {
		mList.add(ringtone);
	}

	public List<Ringtone> getRingTones() {
		return mList;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o instanceof RingtoneGroup) {
				RingtoneGroup other = (RingtoneGroup) o;
				// Equality uses mId (not the mGroupID set by the constructor) plus the name.
				// hashCode joins the same two fields, so equal groups hash alike.
				if (other.mId == mId && TextUtils.equals(other.mGroupName, mGroupName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new StringBuilder().append(mGroupName).append(mId).toString().hashCode();
	}

}
