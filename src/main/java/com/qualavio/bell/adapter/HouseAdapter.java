/*
 * Lists the user's houses, showing each with a role-based description, an optional payment status
 * line and three actions: member management, payment details and unbinding. The member action
 * opens FamilyMemberActivity for the house and is shown only to owners; payment opens
 * HousePayInfoActivity for a result; unbinding asks for confirmation and then calls unbindHouse.
 * After a successful unbind the row is removed, and loadUserInfo fetches the user's details again
 * into the app-wide LoginUser, so the rest of the app sees the server's view of the current house.
 * Each request shows a loading dialog held in a field and dismissed in onFinished.
 */
package com.qualavio.bell.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.activity.FamilyMemberActivity;
import com.qualavio.bell.activity.HousePayInfoActivity;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.House;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

@SuppressWarnings("all")
public class HouseAdapter extends BaseAdapter2<House> {
	private Dialog progressDialog = null;
	private Dialog userInfoDialog = null;
	private Context context;
	public LayoutInflater inflater;
	
	public HouseAdapter(Context context, List<House> list) {
		super(context, list);
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Request code passed when the payment screen is launched; the hosting Activity's
	 * onActivityResult sees it when that screen returns.
	 */
	private final int REQUEST_CODE=2001;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_house, null);
		}
		TextView houseNameText = ViewHolderUtils.findView(convertView,
				R.id.tv_house_name);
		TextView descText = ViewHolderUtils.findView(convertView,
				R.id.tv_desc);
		View unbindView = ViewHolderUtils.findView(convertView,
				R.id.rl_unbind);
		View memberView = ViewHolderUtils.findView(convertView,
				R.id.rl_member);
		View payView = ViewHolderUtils.findView(convertView,
				R.id.rl_pay);
		TextView tvPayMsg = ViewHolderUtils.findView(convertView,
				R.id.tv_pay_msg);
		final House house = dataList.get(position);
		houseNameText.setText(house.getHouseName());
//		HTTP接口(userType 1-业主、2-家属、3-朋友、4-租户)
		memberView.setVisibility(View.GONE);
		String desc = "您可以进行以下操作";
		// Values 1 to 4 select owner, family member, friend or tenant; any other value keeps the
		// generic sentence above.
		switch (house.getUserType()) {
		case "1":
			desc = String.format("您是当前房屋的%s,可以进行以下操作", "房主");
			memberView.setVisibility(View.VISIBLE);//业主才有该权限
			break;
		case "2":
			desc = String.format("您是当前房屋的%s,可以进行以下操作", "家庭成员");
			break;
		case "3":
			desc = String.format("您是当前房屋的%s,可以进行以下操作", "朋友");
			break;
		case "4":
			desc = String.format("您是当前房屋的%s,可以进行以下操作", "租户");
			break;
		default:
			break;
		}
		descText.setText(desc);
		// Hidden by default and shown only when projectRelation is 1, again because rows are
		// recycled.
		tvPayMsg.setVisibility(View.GONE);
		// Example: with projectRelation 1 and isPay 0, the row shows the unpaid-or-expired text in
		// orange; with isPay 1 and isPayWarning 1 it shows the expiry date in red, and with any
		// other warning value it shows the date in black.
		if(house.getProjectRelation() == 1)
		{
			//是否缴费：0未缴费，对用户只显示未缴费；否则对用户显示有效期
			if(house.getIsPay() == 0)
			{
				tvPayMsg.setText("未支付或已过期");
				tvPayMsg.setTextColor(context.getResources().getColor(R.color.orange_setting));
			}else
			{
				//是否预警（1-表示预警）
				if(house.getIsPayWarning()==1)
					{
					tvPayMsg.setText("有效期至:"+house.getExpirationTime());
					tvPayMsg.setTextColor(Color.RED);
					}
				else	
				{
					tvPayMsg.setText("有效期至:"+house.getExpirationTime());
					tvPayMsg.setTextColor(Color.BLACK);
				}
			}
			tvPayMsg.setVisibility(View.VISIBLE);	
		}
		memberView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						FamilyMemberActivity.class).putExtra("houseId", house.getHouseIdCopy()));
			}
		});
		payView.setOnClickListener(new OnClickListener() {
          
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,HousePayInfoActivity.class);
				// Passes the whole House as an extra, so House must be Serializable or Parcelable
				// for the intent to carry it.
				intent.putExtra("houseInfo", house);
				// Without an Activity context there is nothing to launch for a result, so the tap
				// does nothing.
				if (context instanceof Activity){
					((Activity) context).startActivityForResult(intent, REQUEST_CODE);}
			}
		});
		unbindView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final SureCancelDialog sureDialog = new SureCancelDialog(
						context);
				sureDialog.getContentView().setText("确定要解绑此房屋？");
				sureDialog.getSureView().setText("解绑");
				sureDialog.getSureView().setTextColor(Color.RED);
				sureDialog.getCancelView().setText("取消");

				sureDialog.getSureView().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								sureDialog.cancel();
								// The position is the one captured when this row was bound, and
								// unbindHouse removes that index on success.
								unbindHouse(house.getHouseIdCopy(), position);
							}
						});
				sureDialog.getCancelView().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								sureDialog.cancel();
							}
						});
				sureDialog.show();
			}
		});
		return convertView;
	}

	private void unbindHouse(String houseId, final int position) {
		// Blank or whitespace-only ids return without a request or a message.
		if (StringUtils.isTrimEmpty(houseId))
			return;
		JSONObject obj = JsonUtils.buildTokenJson();
		try {
			if (obj == null)
				throw new JSONException("");
			// Sends an empty userId with the house id to the same cancel service that the member
			// list calls with a member's id.
			obj.put("userId", "");
			obj.put("houseId", houseId);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
			return;
		}
		progressDialog = DialogUtils.showLoadingDialog(context,
				"加载中...", true, true);
		RequestParams params = new RequestParams("https://bell.service.example/api/rest/userRelation/cancel");
		params.setAsJsonContent(true);
		params.setBodyContent(obj.toString());
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onSuccess(
					String result) {
				try {
					JSONObject obj = new JSONObject(
							result);
					String status = JsonUtils
							.getStringOrEmpty(
									obj,
									"status");
					String message = JsonUtils
							.getStringOrEmpty(
									obj,
									"message");
					if ("2000"
							.equals(status)) {
						ToastUtils.showShort("房屋解绑成功");
						// Removes by index, so the adapter's list must still match the position
						// captured at bind time.
						dataList.remove(position);
						notifyDataSetChanged();
						// Refreshes the stored user after unbinding, since fields such as the
						// current houseId and houseName come from the server.
						loadUserInfo();
					} else if ("4000"
							.equals(status)) {
						AccountUtils
								.logoutAndRedirect(baseContext);
					} else {
						ToastUtils.showShort(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showShort("服务器返回数据格式异常");
				}
			}

			@Override
			public void onError(Throwable ex,
					boolean isOnCallback) {
				if (!isOnCallback)
					ToastUtils
							.showShort("服务器繁忙，请稍候再试");
				else
					ToastUtils
							.showShort("服务器返回数据格式异常");
			}

			@Override
			public void onCancelled(
					CancelledException cex) {
			}

			@Override
			public void onFinished() {
				DialogUtils
						.dismissDialog(progressDialog);
			}
		});
	}

	private void loadUserInfo() {
		JSONObject obj = JsonUtils.buildTokenJson();
		if (obj == null) {
			ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
			return;
		}
		RequestParams params = new RequestParams(
				"https://bell.service.example/api/rest/user/getUserDetail");
		params.setAsJsonContent(true);
		params.setBodyContent(obj.toString());
		// Uses its own dialog field because this runs inside the unbind callback's onSuccess,
		// before that request's onFinished dismisses progressDialog; sharing one field would lose
		// one of the two dialogs.
		userInfoDialog = DialogUtils.showLoadingDialog(context,
				"加载中...", true, true);
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					Log.i("getUserInfo:",obj.toString());
					String status = JsonUtils.getStringOrEmpty(obj,
							"status");
					String message = JsonUtils
							.getStringOrEmpty(obj, "message");
					if ("2000".equals(status)) {
						JSONObject dataObj = JsonUtils
								.getJsonObject(obj, "data");
						if (dataObj != null) {
							// Updates the shared LoginUser in place, then stores it back through
							// setUser; missing fields become empty strings or the helper's default
							// int.
							LoginUser user=App.instance.getLoginUser();
							user.setMobilePhone(JsonUtils.getStringOrEmpty(dataObj, "mobilePhone"));//用户手机号
							user.setUserName(JsonUtils.getStringOrEmpty(dataObj, "userName"));//用户名称
							user.setImage(JsonUtils.getStringOrEmpty(dataObj, "image"));//用户头像
							user.setHouseId(JsonUtils.getStringOrEmpty(dataObj, "houseId"));//当前房屋id
							user.setHouseName(JsonUtils.getStringOrEmpty(dataObj, "houseName"));//当前房屋名称
							user.setReceCall(JsonUtils.getIntOrDefault(dataObj, "receCall"));//是否接听电话
							user.setUserType(JsonUtils.getIntOrDefault(dataObj, "userType"));//用户类型
							App.instance.setUser(user);
						}
						else 
							ToastUtils.showShort("获取信息失败，请稍候再试");
					} else if ("4000"
							.equals(status)) {
						AccountUtils
								.logoutAndRedirect(context);
					} else {
						ToastUtils.showShort("获取信息失败：" + message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils
							.showShort("服务器返回数据格式异常");
				}
			}

			@Override
			public void onError(
					Throwable ex, boolean isOnCallback) {
				// Same split as the unbind call: failures raised while handling the response show
				// the format message.
				if (!isOnCallback)
					ToastUtils
							.showShort("服务器繁忙，请稍候再试");
				else
					ToastUtils
							.showShort("服务器返回数据格式异常");
			}

			@Override
			public void onCancelled(
					CancelledException cex) {

			}

			@Override
			public void onFinished() {
				DialogUtils
						.dismissDialog(userInfoDialog);
			}
		});

	}
	
}
