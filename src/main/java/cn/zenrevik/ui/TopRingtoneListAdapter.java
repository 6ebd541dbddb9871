/*
 * Adapts a list of ringtone groups to list rows, each row showing a group title and up to three of
 * its ringtones. setData merges incoming groups into the held list, skips ones already present and
 * sorts by group id. getView binds a recycled row through a ViewHolder and stores the group or
 * ringtone in each clickable view's tag for onClick. Each slot's play icon, buffering spinner and
 * text colour follow the ringtone's play state, taken from the shared RingtonePlayer when it is
 * the current ringtone. Clicking a title opens the group's weekly list, and clicking a slot starts
 * playback through RingtoneAction.
 */
package cn.zenrevik.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.RingtoneAction;
import cn.zenrevik.ui.util.RingtoneGroup;
import cn.zenrevik.util.KwRingtonHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopRingtoneListAdapter extends BaseAdapter implements
        View.OnClickListener {

    /**
     * Number of ringtone slots per row; it sizes every ViewHolder array and caps how many
     * ringtones of a group are shown.
     */
    private static final int ROW_NUM = 3;
    /**
     * Hex colours parsed by Color.parseColor; SELECT_COLOR marks a slot with an active play state,
     * NORMAL_COLOR an idle one.
     */
    private static final String SELECT_COLOR = "#62195C";
    private static final String NORMAL_COLOR = "#444444";

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; array
     * index i holds the views whose ids end in i + 1.
     */
    private static class ViewHolder {
        public RelativeLayout mTitleLayout;
        public TextView mTopName;
        public ImageView mTopMore;
        public ImageView[] mStateImage = new ImageView[ROW_NUM];
        public TextView[] mOrderText = new TextView[ROW_NUM];
        public TextView[] mNameText = new TextView[ROW_NUM];
        public ProgressBar[] mBufferProgress = new ProgressBar[ROW_NUM];
    }

    private Context mContext;
    /**
     * Null until the first setData; after that it is the very list passed in first, which later
     * calls add to and sort in place.
     */
    private List<RingtoneGroup> mGroups;

    public TopRingtoneListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Groups for which contains returns false are appended, then the whole list is sorted by id.
     * Example: held ids [1, 3], incoming ids [3, 2] with the two 3s comparing equal, so only 2 is
     * added, giving [1, 3, 2], sorted to [1, 2, 3]. The argument must not be null, since it is
     * either sorted or iterated.
     */
    public void setData(List<RingtoneGroup> groups) {
        if (mGroups == null || mGroups.isEmpty()) {
            mGroups = groups;
        } else {
            // 如果是追加数据
            for (RingtoneGroup group : groups) {
                if (!mGroups.contains(group))
                    mGroups.add(group);
            }
        }
        sortById(mGroups);
        this.notifyDataSetChanged();
    }

    private void sortById(List<RingtoneGroup> items) {
        Collections.sort(items, new Comparator<RingtoneGroup>() {
            public int compare(RingtoneGroup lhs, RingtoneGroup rhs) {
                // Comparing with > and < instead of subtracting avoids an overflowing difference
                // for ids of opposite sign; equal ids keep their relative order because
                // Collections.sort is stable.
                return lhs.mId > rhs.mId ? 1 : (lhs.mId < rhs.mId ? -1 : 0);
            }

        });
    }

    public int getCount() {
        // Zero before any data, which is what TopListFragment checks to choose between its
        // loading, error and list views.
        return (mGroups == null) ? 0 : mGroups.size();
    }

    public RingtoneGroup getItem(int position) {
        return mGroups.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever setData inserts a group before
        // others.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;

        if (view == null) {
            view = View.inflate(mContext, R.layout.top_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mTitleLayout = (RelativeLayout) view
                    .findViewById(R.id.top_name_layout);
            viewHolder.mTopName = (TextView) view.findViewById(R.id.top_name);
            viewHolder.mTopMore = (ImageView) view.findViewById(R.id.top_more);
            viewHolder.mBufferProgress[0] = (ProgressBar) view
                    .findViewById(R.id.list_music_buffering_1);
            viewHolder.mStateImage[0] = (ImageView) view
                    .findViewById(R.id.list_music_playing_state_1);
            viewHolder.mOrderText[0] = (TextView) view
                    .findViewById(R.id.list_music_order_1);
            viewHolder.mNameText[0] = (TextView) view
                    .findViewById(R.id.list_ringtone_name_1);
            viewHolder.mBufferProgress[1] = (ProgressBar) view
                    .findViewById(R.id.list_music_buffering_2);
            viewHolder.mStateImage[1] = (ImageView) view
                    .findViewById(R.id.list_music_playing_state_2);
            viewHolder.mOrderText[1] = (TextView) view
                    .findViewById(R.id.list_music_order_2);
            viewHolder.mNameText[1] = (TextView) view
                    .findViewById(R.id.list_ringtone_name_2);
            viewHolder.mBufferProgress[2] = (ProgressBar) view
                    .findViewById(R.id.list_music_buffering_3);
            viewHolder.mStateImage[2] = (ImageView) view
                    .findViewById(R.id.list_music_playing_state_3);
            viewHolder.mOrderText[2] = (TextView) view
                    .findViewById(R.id.list_music_order_3);
            viewHolder.mNameText[2] = (TextView) view
                    .findViewById(R.id.list_ringtone_name_3);
            // The holder rides in the row's tag, so a recycled view is rebound without new
            // lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 填充界面数据
        RingtoneGroup group = getItem(position);
        // Listeners and tags are reset on every bind because a recycled row may have shown another
        // group; onClick reads the group back from the tag.
        viewHolder.mTopName.setOnClickListener(this);
        viewHolder.mTopName.setTag(group);
        viewHolder.mTopMore.setOnClickListener(this);
        viewHolder.mTopMore.setTag(group);
        viewHolder.mTitleLayout.setOnClickListener(this);
        viewHolder.mTopName.setText(group.mGroupName);

        List<Ringtone> rings = group.getRingTones();
        // Example: a group with 5 ringtones fills slots 0 to 2; a group with 2 fills slots 0 and 1
        // and leaves slot 2 to the clearing loop below.
        int rSize = rings.size() < ROW_NUM ? rings.size() : ROW_NUM;
        for (int i = 0; i < rSize; i++) {
            Ringtone ring = rings.get(i);
            viewHolder.mNameText[i].setText(ring.Name);
            viewHolder.mNameText[i].setOnClickListener(this);
            viewHolder.mNameText[i].setTag(ring);

            viewHolder.mStateImage[i].setOnClickListener(this);
            viewHolder.mStateImage[i].setTag(ring);

            renderPlayingState(ring, viewHolder, i);
        }
        // The slots past the group's ringtones are emptied, so a recycled row shows and plays
        // nothing of the group it showed before.
        for (int i = rSize; i < ROW_NUM; i++) {
            viewHolder.mNameText[i].setText(null);
            viewHolder.mNameText[i].setOnClickListener(null);
            viewHolder.mNameText[i].setTag(null);
            viewHolder.mStateImage[i].setOnClickListener(null);
            viewHolder.mStateImage[i].setTag(null);
            viewHolder.mStateImage[i].setVisibility(View.GONE);
            viewHolder.mBufferProgress[i].setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * A ringtone whose ID matches the player's current ringtone takes the player's state instead
     * of its own stored one; every other ringtone keeps its stored state.
     */
    private Ringtone.PlayState getState(Ringtone ring) {
        Ringtone.PlayState state = ring.State;
        Ringtone curRing = RingtonePlayer.getInstance().getCurRing();
        if (curRing != null && curRing.ID == ring.ID) {
            state = curRing.State;
        }

        return state;
    }

    private void renderPlayingState(Ringtone ring, ViewHolder holder, int index) {

        Ringtone.PlayState state = getState(ring);

        switch (state) {
            case None:
                // setPlayStateImage paints the slot with SELECT_COLOR, so the normal colour has to
                // be applied after it.
                setPlayStateImage(holder, index, false,
                        R.drawable.listener_play_selector);
                renderColor(holder, index, NORMAL_COLOR);
                break;
            case Buffering:
                setPlayStateImage(holder, index, true,
                        R.drawable.list_item_music_buffering);
                break;
            case Playing:
                setPlayStateImage(holder, index, false,
                        R.drawable.listener_pause_selector);
                break;
            case Pause:
                setPlayStateImage(holder, index, false,
                        R.drawable.listener_play_selector);
                break;
            case Failed:
                setPlayStateImage(holder, index, false,
                        R.drawable.list_item_music_failed);
                break;
            // Any other state hides the icon and uses the normal colour.
            default:
                holder.mStateImage[index].setVisibility(View.GONE);
                renderColor(holder, index, NORMAL_COLOR);
                break;
        }
    }

    /**
     * Every call paints the slot with SELECT_COLOR first. Icon and spinner are shown one at a
     * time: a buffering slot shows only the spinner and ignores resID, any other slot shows the
     * given drawable.
     */
    private void setPlayStateImage(ViewHolder holder, int index,
                                   boolean isBuffering, int resID) {
        renderColor(holder, index, SELECT_COLOR);
        if (isBuffering) {
            holder.mStateImage[index].setVisibility(View.GONE);
            holder.mBufferProgress[index].setVisibility(View.VISIBLE);
        } else {
            holder.mStateImage[index].setVisibility(View.VISIBLE);
            holder.mStateImage[index].setImageResource(resID);
            holder.mBufferProgress[index].setVisibility(View.GONE);
        }
    }

    private void renderColor(ViewHolder holder, int index, String color) {
        // Name and order texts always share one colour.
        holder.mNameText[index].setTextColor(Color.parseColor(color));
        holder.mOrderText[index].setTextColor(Color.parseColor(color));
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_name:
            case R.id.top_more:
                RingtoneGroup group = (RingtoneGroup) v.getTag();
                // Opens the weekly list for the group's name and id, which travel in the new
                // fragment's arguments.
                WeekTopListFragment frag = WeekTopListFragment.newInstance(
                        group.mGroupName, group.mId);
                KwRingtonHelper.navigateTo(frag);
                break;
            case R.id.list_music_playing_state_1:
            case R.id.list_ringtone_name_1:
            case R.id.list_music_playing_state_2:
            case R.id.list_ringtone_name_2:
            case R.id.list_music_playing_state_3:
            case R.id.list_ringtone_name_3:
                // Cleared slots carry no listener, so the tag reaching here is a ringtone bound in
                // getView.
                RingtoneAction.playRingtone((Ringtone) v.getTag(), "榜单", "TopList");
                break;
        }
    }
}
