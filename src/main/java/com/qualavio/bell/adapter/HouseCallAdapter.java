/*
 * Binds each House to a row with its name and a switch for whether this account receives calls,
 * and posts each switch change to the server. Turning the switch on first asks for confirmation in
 * a SureCancelDialog and sends "1" only after the confirm button; turning it off sends "0" at
 * once. sendReceCall builds the body from JsonUtils.buildTokenJson and keeps its loading dialog in
 * loadingDialog, which the xUtils callback dismisses in onFinished. The switch is shown only for
 * user types "1" to "4".
 */
package com.qualavio.bell.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ielse.view.SwitchView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.House;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HouseCallAdapter extends BaseAdapter2<House> {
	private Dialog loadingDialog = null;
	private Dialog pendingDialog = null;

	private Context context;
	public LayoutInflater inflater;
	
	public HouseCallAdapter(Context context, List<House> items) {
		super(context, items);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
		convertView = inflater.inflate(R.layout.item_house_call, null);
		}
		TextView tvHouseName = ViewHolderUtils.findView(convertView, R.id.tv_house_name);
		SwitchView switchView = ViewHolderUtils.findView(convertView, R.id.switch_rece_call);
		TextView tvNoPermisson = ViewHolderUtils.findView(convertView, R.id.tv_no_permission);

		final House house = items.get(position);
		tvHouseName.setText(house.getHouseName());

		// Both views are reset on every bind because a recycled row may still carry the hidden
		// switch and visible label that the default branch set for an earlier house.
		tvNoPermisson.setVisibility(View.GONE);
		switchView.setVisibility(View.VISIBLE);
		// The switch is on only when the trimmed value is exactly "1"; getReceCall must not be
		// null, or trim() throws.
		switchView.setOpened("1".equals(house.getReceCall().trim()));

		// Setting the listener on each bind replaces the one left on a recycled row, so the
		// callbacks capture this row's house.
		switchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			@Override
			public void toggleToOn(SwitchView view) {
				final SureCancelDialog dialog = new SureCancelDialog(context);
				dialog.getContentView().setText("确定只由当前账户接收呼叫吗？");
				dialog.getSureView().setText("确定");
				dialog.getSureView().setTextColor(Color.RED);
				dialog.getCancelView().setText("取消");
				dialog.getSureView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The switch stays off until this button is pressed; only here is it
						// opened and "1" sent.
						view.setOpened(true);
						dialog.dismiss();
						sendReceCall(house.getHouseIdCopy(),"1");
					}
				});
				dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// cancel() also fires the cancel listener below, which sets the switch off
						// again; that listener covers every other way the dialog is cancelled.
						view.setOpened(false);
						dialog.cancel();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						view.setOpened(false);
					}
				});
				dialog.show();
			}

			@Override
			public void toggleToOff(SwitchView view) {
				// Turning off needs no confirmation: the switch closes and "0" is sent straight
				// away.
				view.setOpened(false);
				sendReceCall(house.getHouseIdCopy(),"0");
			}
		});

		// getUserType must not be null, since a switch on a null String throws
		// NullPointerException; any value outside "1" to "4" swaps the switch for the
		// no-permission label.
		switch (house.getUserType()) {
			case "1" :
				String.format("您是当前房屋的%s,可以进行以下操作","房主");
				break;
			case "2" :
				String.format("您是当前房屋的%s,可以进行以下操作","家庭成员");
				break;
			case "3" :
				String.format("您是当前房屋的%s,可以进行以下操作","朋友");
				break;
			case "4" :
				String.format("您是当前房屋的%s,可以进行以下操作","租户");
				break;
			default :  //其他情况，暂不支持
				switchView.setVisibility(View.GONE);
				tvNoPermisson.setVisibility(View.VISIBLE);
				break;
		}
		return convertView;
	}

	private void sendReceCall(String houseId, String receState) {
		JSONObject bodyJson = JsonUtils.buildTokenJson();
		try {
			if(bodyJson != null) {
				bodyJson.put("houseId", houseId);
				bodyJson.put("receState", receState);
			} else {
				// A null token body is routed into the catch, so both failures toast and return
				// before any request or loading dialog.
				throw new JSONException("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
			return;
		}

		RequestParams params = new RequestParams(
				"https://service.example/api/rest/house/setHouseReceCall");
		params.setAsJsonContent(true);
		params.setBodyContent(bodyJson.toString());

		// Kept in the field so onFinished, which xUtils calls after success, error or cancel, can
		// dismiss it.
		loadingDialog = DialogUtils.showLoadingDialog(context, "加载中...",
				true, true);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String s) {
				try {
					JSONObject jsonObject = new JSONObject(s);
					String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
					String message = JsonUtils.getStringOrEmpty(jsonObject, "message");

					// Status "2000" needs no action, "4000" logs out and redirects, and any other
					// status shows the server's message field.
					if ("2000".equals(status)) {
					} else if ("4000".equals(status)) {
						AccountUtils.logoutAndRedirect(context);
					} else {
						ToastUtils.showShort(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showShort("设置失败，请稍候再试");
				}
			}

			@Override
			public void onError(Throwable throwable, boolean b) {
				// xUtils passes true when the error was thrown inside onSuccess, so only that case
				// gets the data-format message.
				if (!b) {
					ToastUtils.showShort("服务器繁忙，请稍候再试");
				} else {
					ToastUtils.showShort("服务器返回数据格式异常");
				}
			}

			@Override
			public void onCancelled(CancelledException e) {
			}

			@Override
			public void onFinished() {
				DialogUtils.dismissDialog(loadingDialog);
			}
		});
	}
}
