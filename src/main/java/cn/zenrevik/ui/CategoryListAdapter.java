/*
 * Renders each Category as a list row with its name text and its image as the view background. A
 * ViewHolder kept in the row's tag lets recycled rows skip the view lookups.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.data.bean.Category;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.ArrayListAdapter;

public class CategoryListAdapter extends ArrayListAdapter<Category> {
	public CategoryListAdapter(Activity context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;

		// A row is inflated and its child views looked up only when there is no recycled view;
		// otherwise the cached holder is taken from the tag.
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(
					R.layout.list_item_category, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) row.findViewById(R.id.tv_name);
			holder.image = (ImageView) row.findViewById(R.id.iv_image);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Category cat = getItem(position);
		holder.nameText.setText(cat.Name);
		// ImageID is used as a drawable resource id and set as the background, not as the image
		// source.
		holder.image.setBackgroundResource(cat.ImageID);

		return row;
	}

	static class ViewHolder {
		TextView nameText;
		ImageView image;
	}

}
