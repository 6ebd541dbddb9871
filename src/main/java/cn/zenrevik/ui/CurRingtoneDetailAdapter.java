/*
 * Expandable-list adapter for ringtone groups in which no group ever shows as empty. A group with
 * no children reports one child, and for the first three group positions that child is a
 * placeholder Ringtone of type Empty named "暂无" plus the group name, shown as a single no-ringtone
 * line. The public mCurGroup and mCurChild fields mark the selected ringtone by list position, and
 * only that row shows its menu button. Group rows show the group's name and icon.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.MapExpandableAdapter;
import cn.zenrevik.ui.util.RingtoneGroup;

public class CurRingtoneDetailAdapter extends MapExpandableAdapter<Ringtone> {

    /**
     * Group position of the selected ringtone; -1 means no row is selected, so no child shows its
     * menu button.
     */
    public int mCurGroup = -1;

    /**
     * Child position within mCurGroup of the selected ringtone; it only counts together with
     * mCurGroup.
     */
    public int mCurChild = -1;

    public CurRingtoneDetailAdapter(Activity context) {
        super(context);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero or fewer children becomes one, e.g. an empty download group reports 1 so getChild
        // can supply its placeholder row.
        int count = super.getChildrenCount(groupPosition);
        if (count < 1) {
            count = 1;
        }
        return count;
    }

    @Override
    public Ringtone getChild(int groupPosition, int childPosition) {
        Ringtone ring = super.getChild(groupPosition, childPosition);
        // The placeholder is only made for group positions 0 to 2; any later group with no
        // ringtone at that position still gets null. For example, group 1 with no items gives
        // getChild(1, 0) an Empty ringtone named "暂无" plus that group's name.
        if (ring == null && groupPosition < 3) {
            ring = new Ringtone();
            ring.Type = Ringtone.RingType.Empty;
            ring.Name = "暂无" + getGroup(groupPosition).mGroupName;
        }

        return ring;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View row = convertView;
        ChildViewHolder holder;

        if (row == null) {
            row = mContext.getLayoutInflater().inflate(R.layout.list_item_ringtone_s, null);

            holder = new ChildViewHolder();
            holder.mNameText = (TextView) row.findViewById(R.id.list_ringtone_name);
            holder.mInfoText = (TextView) row.findViewById(R.id.list_ringtone_info);
            holder.mMenuBtn = (ImageView) row.findViewById(R.id.btn_opt_menu);
            holder.mNoRingtone = (TextView) row.findViewById(R.id.no_ringtone);

            row.setTag(holder);
        } else {
            holder = (ChildViewHolder) row.getTag();
        }

        Ringtone ring = getChild(groupPosition, childPosition);
        // Placeholder rows hide name, info and menu and show only the no-ringtone text carrying
        // the placeholder name.
        if (ring.Type == Ringtone.RingType.Empty) {
            holder.mInfoText.setVisibility(View.GONE);
            holder.mNameText.setVisibility(View.GONE);
            holder.mNoRingtone.setText(ring.Name);
            holder.mNoRingtone.setVisibility(View.VISIBLE);
            holder.mMenuBtn.setVisibility(View.GONE);
        } else {
            // Each visibility is set again here because a recycled row may last have shown a
            // placeholder with these views hidden.
            holder.mNameText.setVisibility(View.VISIBLE);
            holder.mNameText.setText(ring.Name);
            holder.mInfoText.setVisibility(View.VISIBLE);
            holder.mInfoText.setText(ring.getRingInfo(false));
            holder.mNoRingtone.setVisibility(View.GONE);

            // Both indices must match, so only the one selected row shows its menu button.
            if (groupPosition == mCurGroup && childPosition == mCurChild) {
                holder.mMenuBtn.setVisibility(View.VISIBLE);
            } else {
                holder.mMenuBtn.setVisibility(View.GONE);
            }
        }

        return row;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        GroupViewHolder holder;

        if (row == null) {
            row = mContext.getLayoutInflater().inflate(R.layout.list_item_cur_title, null);
            holder = new GroupViewHolder();
            holder.mNameText = (TextView) row.findViewById(R.id.tv_group_name);
            holder.mIcon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);
        } else {
            holder = (GroupViewHolder) row.getTag();
        }
        RingtoneGroup group = getGroup(groupPosition);
        holder.mNameText.setText(group.mGroupName);
        // The group's icon resource is set as the background of the icon view.
        holder.mIcon.setBackgroundResource(group.mIconRid);

        return row;
    }

    static class GroupViewHolder {
        TextView mNameText;

        ImageView mIcon;
    }

    public static class ChildViewHolder {
        TextView mNameText;

        TextView mInfoText;

        ImageView mMenuBtn;

        TextView mNoRingtone;
    }
}
