/*
 * Binds each Password to a row with its house name, the four password digits in separate text
 * views, a no-pay notice and a set button. The set button opens PermanentResetActivity for that
 * row's house. Views come from ViewHolderUtils, so they are found once per recycled row.
 */
package com.qualavio.bell.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.activity.PermanentResetActivity;
import com.qualavio.bell.model.Password;

import java.util.List;

public class PermanentPwdAdapter extends BaseAdapter2<Password> {

	private Context context;
	public LayoutInflater inflater;
	
	public PermanentPwdAdapter(Context context, List<Password> items) {
		super(context, items);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
		convertView = inflater.inflate(R.layout.item_permanent_pwd, null);
		}
		TextView tvHouseName = ViewHolderUtils.findView(convertView, R.id.tv_house_name);
		TextView tvPwd1 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_1);
		TextView tvPwd2 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_2);
		TextView tvPwd3 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_3);
		TextView tvPwd4 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_4);
		TextView tvSet = ViewHolderUtils.findView(convertView, R.id.tv_set);
		TextView tvNoPay = ViewHolderUtils.findView(convertView, R.id.tv_no_pay_msg);
		
		final Password pwd = items.get(position);
		tvHouseName.setText(pwd.getHouseName());
		String password = pwd.getPassword();
		// Digits are shown only when the trimmed password is exactly four characters; null, empty
		// or any other length shows four dashes. Example: "1234" fills the cells with 1, 2, 3 and
		// 4, while "123" shows dashes.
		if(StringUtils.isEmpty(password) || password.trim().length() != 4) {
			tvPwd1.setText("-");
			tvPwd2.setText("-");
			tvPwd3.setText("-");
			tvPwd4.setText("-");
		} else {
			tvPwd1.setText(password.substring(0, 1));
			tvPwd2.setText(password.substring(1, 2));
			tvPwd3.setText(password.substring(2, 3));
			tvPwd4.setText(password.substring(3, 4));
		}
		// The no-pay message is hidden only when getIsPay returns 1; any other value shows it.
		tvNoPay.setVisibility(1 == pwd.getIsPay() ? View.GONE : View.VISIBLE);
		tvSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The extra keys "hid" and "hname" are the contract with the reset screen. A
				// result with request code 1002 comes back only when context is an Activity.
				Intent intent = new Intent(context, PermanentResetActivity.class);
				intent.putExtra("hid", pwd.getHouseId());
				intent.putExtra("hname", pwd.getHouseName());
				//对parent为activity的情况，做startActivityForResult调用
				if(context instanceof Activity) {
					((Activity)context).startActivityForResult(intent, 1002);
				} else { //正常启动activity
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}
}
