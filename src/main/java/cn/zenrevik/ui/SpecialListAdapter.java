/*
 * Binds Special items to list rows, showing the name, an image loaded through Universal Image
 * Loader, the info text and a formatted update time. Rows are recycled: each inflated row keeps
 * its looked-up views in a ViewHolder tag, so binding a reused row only sets values.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.data.bean.Special;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.ArrayListAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SpecialListAdapter extends ArrayListAdapter<Special> {

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;

	public SpecialListAdapter(Activity context) {
		super(context);
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// Images are cached in memory and on disc, rotated by their EXIF data, and decoded as
		// RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// Only a row with no view to reuse is inflated and searched for its children; a recycled
		// row gets its holder back from the tag.
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(R.layout.list_item_special, null);
			holder = new ViewHolder();
			holder.mNameText = (TextView) row.findViewById(R.id.tv_name);
			holder.mIcon = (ImageView) row.findViewById(R.id.iv_image);
			holder.mInfo = (TextView) row.findViewById(R.id.tv_des);
			holder.mUpdateTime = (TextView) row.findViewById(R.id.tv_updatetime);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Special spe = getItem(position);
		holder.mNameText.setText(spe.Name);
		mImageLoader.displayImage(spe.ImageUrl, holder.mIcon, mOptions);
		holder.mInfo.setText(spe.Info);
		String update = mContext.getResources().getString(R.string.subject_update_time);
		// The subject_update_time format string receives the Special's mTime.
		holder.mUpdateTime.setText(String.format(update, spe.mTime));
		return row;

	}

	static class ViewHolder {

		TextView mNameText;
		ImageView mIcon;
		TextView mInfo;
		TextView mUpdateTime;

	}
}
