/*
 * Subclasses supply the group and child views. This class only answers counts, items and ids from
 * the two collections given to setList.
 */
package cn.zenrevik.ui.util;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/** Groups are RingtoneGroups; each group's children are the list keyed by its mGroupID. */
public abstract class MapExpandableAdapter<T> extends BaseExpandableListAdapter {
	protected Activity mContext;
	private List<RingtoneGroup> mGroups = new ArrayList<RingtoneGroup>();
	/**
	 * Keyed by RingtoneGroup.mGroupID, not by group position.
	 */
	private SparseArray<List<T>> mChildren = new SparseArray<List<T>>();

	public MapExpandableAdapter(Activity context) {
		mContext = context;
	}

	public void setList(List<RingtoneGroup> groups, SparseArray<List<T>> children) {
		// The given collections are kept as they are, so later changes to them show after
		// notifyDataChanged.
		mGroups = groups;
		mChildren = children;
		notifyDataSetChanged();
	}

	public void notifyDataChanged() {
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public RingtoneGroup getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<T> children = mChildren.get(getGroup(groupPosition).mGroupID);
		// A group with no list under its mGroupID shows no children.
		return children == null ? 0 : children.size();
	}

	/** Null past the end of the group's children. */
	@Override
	public T getChild(int groupPosition, int childPosition) {
		List<T> children = mChildren.get(getGroup(groupPosition).mGroupID);
		if (children == null || childPosition >= children.size()) {
			return null;
		}
		return children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
