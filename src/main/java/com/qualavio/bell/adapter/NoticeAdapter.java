/*
 * Binds each Notice to a row showing its detail text, creation date and a state icon, with views
 * looked up through ViewHolderUtils, which caches them on the recycled row.
 */
package com.qualavio.bell.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.model.Notice;

import java.util.List;

public class NoticeAdapter extends BaseAdapter2<Notice> {
	private Dialog dialog=null;
	
	private Context context;
	public LayoutInflater inflater;
	
	public NoticeAdapter(Context context, List<Notice> items) {
		super(context, items);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
		convertView = inflater.inflate(R.layout.item_notice, null);
		}
		ImageView ivState = ViewHolderUtils.findView(convertView, R.id.iv_notice);
		TextView tvMsg = ViewHolderUtils.findView(convertView, R.id.tv_notice);
		TextView tvDate = ViewHolderUtils.findView(convertView, R.id.tv_date);
		
		Notice notice = items.get(position);
		tvMsg.setText(notice.getNoticeDetail());
		tvDate.setText(notice.getCreateDate());
		
		// State "1" shows the unread icon; "2" and every other value share the plain message icon.
		// getNoticeState must not be null, as switching on a null String throws
		// NullPointerException.
		switch (notice.getNoticeState()) {
		case "1" :
			ivState.setImageResource(R.drawable.message_unread_img);
			break;
		case "2" :
			ivState.setImageResource(R.drawable.message_img);
			break;
		default:
			ivState.setImageResource(R.drawable.message_img);
			break;
		}
		return convertView;
	}
}
