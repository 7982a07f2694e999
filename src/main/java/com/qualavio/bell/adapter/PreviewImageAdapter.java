/*
 * Shows each path as a center-cropped image loaded by Glide, with a placeholder while loading and
 * a broken-image icon on failure. getView creates an ImageHolder with each new row, stores it as
 * the row's tag, and reads it back when the row is recycled.
 */
package com.qualavio.bell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualavio.bell.R;

import java.util.List;

public class PreviewImageAdapter extends BaseAdapter {
	private List<String> paths;
	private Context context;
	public PreviewImageAdapter(Context context ,List<String> paths) {
		this.paths = paths;
		this.context = context;
	}
	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the path.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageHolder holder = null;
		if(convertView == null) {
			holder = new ImageHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_pre_img, null);
			holder.image = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}
		com.bumptech.glide.Glide.with(context).load(paths.get(position))
				.centerCrop()
				.thumbnail(0.1f)
				.placeholder(R.drawable.__picker_ic_photo_black_48dp)
				.error(R.drawable.__picker_ic_broken_image_black_48dp)
				.into(holder.image);
		return convertView;
	}
	class ImageHolder {
		ImageView image;
	}
}
