/*
 * Binds each visitor Password to a row with house name, four password digits, validity span, open
 * count, and share and delete buttons. Share sends the password text through the Umeng share panel
 * limited to SHARE_MEDIA.WEIXIN; delete confirms in a SureCancelDialog, posts the password id, and
 * on status "2000" removes the item and refreshes the list. Both buttons cast context to Activity,
 * so the adapter needs an Activity context. The delete request's loading dialog is kept in
 * loadingDialog and dismissed in onFinished.
 */
package com.qualavio.bell.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.Password;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class VisitorPwdAdapter extends BaseAdapter2<Password> {

	private Context context;
	public LayoutInflater inflater;
	/**
	 * Holds the latest delete request's loading dialog; onFinished dismisses whichever dialog the
	 * field holds when it runs.
	 */
	Dialog loadingDialog;
	
	public VisitorPwdAdapter(Context context, List<Password> items) {
		super(context, items);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
		convertView = inflater.inflate(R.layout.item_visitor_pwd, null);
		}
		TextView tvHouseName = ViewHolderUtils.findView(convertView, R.id.tv_house_name);
		TextView tvShare = ViewHolderUtils.findView(convertView, R.id.tv_share);
		TextView tvPwd1 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_1);
		TextView tvPwd2 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_2);
		TextView tvPwd3 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_3);
		TextView tvPwd4 = ViewHolderUtils.findView(convertView, R.id.tv_pwd_4);
		TextView tvUsefulLife = ViewHolderUtils.findView(convertView, R.id.tv_useful_life);
		TextView tvOpenNum = ViewHolderUtils.findView(convertView, R.id.tv_open_num);
		TextView tvDel = ViewHolderUtils.findView(convertView, R.id.tv_del);
		
		final Password pwd = items.get(position);
		tvHouseName.setText(pwd.getHouseName());
		final String password = pwd.getPassword();
		// Only a trimmed length of exactly four fills the cells: "1234" shows 1, 2, 3 and 4,
		// anything else four dashes.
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
		
		// The start and end strings are shown as they come from the model, joined by a separator;
		// neither is parsed.
		tvUsefulLife.setText(pwd.getStartTime() + " 至 " + pwd.getEndTime());
		tvOpenNum.setText(pwd.getOpenNum() + "次");
		
		tvShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//分享
				if(Build.VERSION.SDK_INT >= 23) {
					// The permission request is asynchronous, so the share panel below opens
					// without waiting for the answer to request code 123.
					String[] mPermissionList = new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.CALL_PHONE,
							Manifest.permission.READ_LOGS,
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.SET_DEBUG_APP,
							Manifest.permission.SYSTEM_ALERT_WINDOW,
							Manifest.permission.GET_ACCOUNTS,
							Manifest.permission.WRITE_APN_SETTINGS
					};
					ActivityCompat.requestPermissions((Activity) context, mPermissionList, 123);
				}

				// The shared text carries the password as read from the model, even when the row
				// shows dashes for it.
				new ShareAction((Activity) context).withText("您的访客密码是:" + password)
						.setDisplayList(SHARE_MEDIA.WEIXIN) //这里选择了微信
						.setCallback(new UMShareListener() {
							@Override
							public void onStart(SHARE_MEDIA share_media) {

							}

							@Override
							public void onResult(SHARE_MEDIA share_media) {

							}

							@Override
							public void onError(SHARE_MEDIA share_media, Throwable throwable) {

							}

							@Override
							public void onCancel(SHARE_MEDIA share_media) {

							}
						})
						.open(); //打开分享面板

			}
		});
		tvDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SureCancelDialog dialog = new SureCancelDialog(context);
				dialog.getContentView().setText("确认删除访客临时密码？");
				dialog.getSureView().setText("删除");
				dialog.getSureView().setTextColor(Color.RED);
				dialog.getCancelView().setText("取消");
				dialog.getSureView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The confirm dialog closes before the body is built, so a missing token
						// leaves only the toast.
						dialog.cancel();

						JSONObject bodyJson = JsonUtils.buildTokenJson();
						try {
							if (bodyJson != null) {
								bodyJson.put("pwdId", pwd.getId());
							} else {
								// Routes a missing token body into the catch so it shares the
								// toast-and-return path, with no loading dialog shown.
								throw new JSONException("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
							return;
						}

						loadingDialog = DialogUtils.showLoadingDialog(context, "加载中...",
								true, true);
						RequestParams params = new RequestParams(
								"https://service.example/api/rest/accessControl/delTemporaryPwd");
						params.setAsJsonContent(true);
						params.setBodyContent(bodyJson.toString());
						x.http().post(params, new Callback.CommonCallback<String>() {
							@Override
							public void onSuccess(String s) {
								try {
									JSONObject jsonObject = new JSONObject(s);
									String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
									String message = JsonUtils.getStringOrEmpty(jsonObject, "message");

									if ("2000".equals(status)) {
										ToastUtils.showShort("密码已删除");
										// Removal uses the captured Password object, not the
										// position, so it deletes the tapped row's item even if
										// positions changed while the request was in flight.
										items.remove(pwd);
										notifyDataSetChanged();
									} else if ("4000".equals(status)) {
										// Status "4000" logs out and redirects; any other status
										// besides "2000" shows the server's message.
										AccountUtils.logoutAndRedirect(context);
									} else {
										ToastUtils.showShort(message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.showShort("操作失败，请稍候再试");
								}
							}

							@Override
							public void onError(Throwable throwable, boolean b) {
								// xUtils passes true when the error was thrown while handling the
								// response in onSuccess; that case gets the data-format message,
								// all other failures the busy message.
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
								// xUtils calls onFinished after success, error or cancel, so the
								// loading dialog is dismissed in every case.
								DialogUtils.dismissDialog(loadingDialog);
							}
						});
					}
				});
				dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		return convertView;
	}
}
