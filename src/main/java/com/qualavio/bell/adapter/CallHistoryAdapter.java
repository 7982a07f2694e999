/*
 * Renders call records as list rows, each showing the unit name, time, a read or unread icon, a
 * Chinese label for the call result and a checkbox for multi-select. Checked states live in a
 * SparseBooleanArray keyed by row position and supplied by the caller, so the adapter and its
 * owner read and write the same selections. getView applies the owner's selection-mode flag to
 * each row's checkbox as the row is bound.
 */
package com.qualavio.bell.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.model.CallRecord;

import java.util.List;

@SuppressWarnings("all")
public class CallHistoryAdapter extends BaseAdapter2<CallRecord> {

	private Dialog dialog = null;
	private Context context;
	public LayoutInflater inflater;
	private boolean selectionMode = false;
	/**
	 * The constructor replaces this with its argument, so the map the owner changes is the one
	 * getView reads; positions with no entry read as false.
	 */
	private SparseBooleanArray checkedStates = new SparseBooleanArray();
	public CallHistoryAdapter(Context context, List<CallRecord> list,SparseBooleanArray checkedStates) {
		super(context, list);
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.checkedStates = checkedStates;
	}
	/**
	 * Shared across calls: getView points it at the row being bound, and updateCheckBoxVisibility
	 * acts on whatever row it holds, so that method must run only after getView has set it.
	 */
	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_call_history,null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView = (TextView) convertView.findViewById(R.id.tv_unit_name);
		holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
		holder.resultView = (TextView) convertView.findViewById(R.id.tv_call_result);
		holder.iconView = (ImageView)convertView.findViewById(R.id.iv_call_history);
		holder.checkBox = (CheckBox)convertView.findViewById(R.id.cb_select);
		
		CallRecord record = dataList.get(position);
		holder.nameView.setText(record.getUnitName());
		holder.dateView.setText(record.getTime());
		// Restores the row's check from the shared map, since a recycled view still carries the
		// previous row's state.
		holder.checkBox.setChecked(checkedStates.get(position));
		switch (record.getReadState()) {
//		read_state:阅读状态(1未读,2已读)

		case "1":
			holder.iconView.setImageResource(R.drawable.message_unread_img);
			break;
		case "2":
			holder.iconView.setImageResource(R.drawable.message_img);
			break;
		default:
			holder.iconView.setImageResource(R.drawable.message_img);
			break;
		}
//		通话结果(connected-接通,reject-拒接,not_reply-未应答)
		switch (record.getCallResult()) {
		case "connected":
			holder.resultView.setText("接通");
			break;
		case "reject":
			holder.resultView.setText("拒接");
			break;
		case "not_reply":
			holder.resultView.setText("未应答");
			break;
		default:
			holder.resultView.setText("未知");
			break;
		}
		updateCheckBoxVisibility();
		return convertView;
	}

	// 根据选择模式设置ListView中CheckBox的可见性
	private void updateCheckBoxVisibility() {
		if (selectionMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}}

	public class ViewHolder {
		public TextView nameView;
		public TextView dateView;
		public TextView resultView;
		public ImageView iconView;
		public CheckBox checkBox;
	}
	public boolean isSelectionMode() {
		return selectionMode;
	}
	/**
	 * Only rows bound after this call pick up the change, so the owner refreshes the list for
	 * visible rows to show or hide their checkboxes.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}
	
}
