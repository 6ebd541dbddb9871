/*
 * Shows one grid cell per hot search word, with its 1-based rank beside the word, and reuses cells
 * through a ViewHolder kept in each row's tag.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.ArrayListAdapter;

public class SearchFragmentAdapter extends ArrayListAdapter<String> {

    public SearchFragmentAdapter(Activity context) {
        super(context);
    }

    /**
     * A recycled row brings its ViewHolder, so findViewById runs only when a row is first
     * inflated. Position 0 shows rank "1".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = mContext.getLayoutInflater().inflate(
                    R.layout.list_item_search_hotword, null);
            holder = new ViewHolder();
            holder.hotNameText = (TextView) row
                    .findViewById(R.id.list_item_hotword);
            holder.mIndexText = (TextView) row
                    .findViewById(R.id.list_item_index);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        holder.hotNameText.setText(mList.get(position));
        holder.mIndexText.setText("" + (position + 1));
        return row;
    }

    static class ViewHolder {
        TextView hotNameText;
        TextView mIndexText;
    }
}
