/*
 * Shows each string in the list as an image in a grid cell, loaded by xUtils' image binder into
 * the cell's ImageView.
 */
package com.qualavio.bell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualavio.bell.R;

import java.util.List;

import org.xutils.x;

public class ImageGridAdapter extends BaseAdapter2<String> {
	
    public LayoutInflater inflater;
	
	public ImageGridAdapter(Context context, List<String> items) {
		super(context, items);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
		convertView = inflater.inflate(R.layout.item_image_gridview, null);
		}
		ImageView imageView = ViewHolderUtils.findView(convertView, R.id.iv_img);
		// Binding on every call makes a recycled cell reload the string for its new position.
		x.image().bind(imageView, items.get(position));
		return convertView;
	}

}
