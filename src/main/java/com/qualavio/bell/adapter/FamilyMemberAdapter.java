/*
 * Lists a house's members with avatar, nickname and a Chinese role label, and carries a removal
 * flow for each row. Removing asks for confirmation in a SureCancelDialog, then posts the member's
 * userId, the adapter's houseId and a token to the relation-cancel service; on success it drops
 * the member from the backing list and refreshes. A status of 4000 logs the user out, and other
 * statuses show the server message. The progress dialog is a shared field, shown before each
 * request and dismissed when the request finishes.
 */
package com.qualavio.bell.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.Member;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.ImageUtils2;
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
public class FamilyMemberAdapter extends BaseAdapter2<Member> {
	Dialog progressDialog;
	private Context context;
	public LayoutInflater inflater;
	/**
	 * Fixed at construction and sent with every removal request, so one adapter serves one house.
	 */
	private String houseId = "";

	public FamilyMemberAdapter(Context context, List<Member> list,
			String houseId) {
		super(context, list);
		this.context = context;
		this.houseId = houseId;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_family_member, null);
		}
		TextView mobileText = ViewHolderUtils.findView(convertView,
				R.id.tv_name);
		ImageView imgView = ViewHolderUtils.findView(convertView, R.id.iv_img);
		TextView typeText = ViewHolderUtils.findView(convertView, R.id.tv_type);
		TextView delView = ViewHolderUtils.findView(convertView, R.id.tv_del);

		final Member info = dataList.get(position);
		mobileText.setText(info.getNickName());
		x.image().bind(imgView, info.getImage(),
				ImageUtils2.createCircleOptions());
//		HTTP接口(userType 1-业主、2-家属、3-朋友、4-租户)
		String displayText = "未知";
		// Trimming lets padded values match; for example, " 4 " becomes "4" and shows the tenant
		// label, while any other value keeps the unknown label.
		switch (info.getUserType().trim().toLowerCase()) {
		case "1":
			displayText = "业主";
			break;
		case "2":
			displayText = "家属";
			break;
		case "3":
			displayText = "朋友";
			break;
		case "4":
			displayText = "租户";
			break;
		}
		typeText.setText(displayText);
		//隐藏移除按钮
		delView.setVisibility(View.GONE);
		
		// Stays wired even while the button is hidden; the handler uses only the member captured
		// for this row, and a recycled view gets a fresh listener on each bind.
		delView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final SureCancelDialog sureDialog = new SureCancelDialog(context);
				sureDialog.getContentView().setText("确认移出该成员吗？");
				sureDialog.getSureView().setText("确认");
				sureDialog.getSureView().setTextColor(Color.BLUE);
				sureDialog.getCancelView().setText("再想想");

				sureDialog.getSureView().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Closes the prompt before building the request, so a failed token
								// build leaves no dialog open.
								sureDialog.cancel();
								JSONObject obj = JsonUtils.buildTokenJson();
								try {
									// A missing token JSON goes to the same catch as a put
									// failure, which shows a toast and stops before any request or
									// loading dialog.
									if (obj == null)
										throw new JSONException("");
									obj.put("userId", info.getUserId());
									obj.put("houseId", houseId);
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
									return;
								}
								// Stored in the shared field so that onFinished, which runs after
								// success, error or cancel, can dismiss it.
								progressDialog = DialogUtils.showLoadingDialog(context,
										"加载中...", true, true);
								RequestParams params = new RequestParams(
										"https://bell.service.example/api/rest/userRelation/cancel");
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
														ToastUtils.showShort("成员已移出");
														// Removes by object rather than by index, so the
														// right member is dropped even if the list changed
														// while the request was in flight.
														dataList.remove(info);
														notifyDataSetChanged();
													} else if ("4000"
															.equals(status)) {
														AccountUtils
																.logoutAndRedirect(context);
													} else {
														ToastUtils
																.showShort(message);
													}
												} catch (JSONException e) {
													e.printStackTrace();
													ToastUtils
															.showShort("操作失败，请稍候再试");
												}
											}

											@Override
											public void onError(
													Throwable ex,
													boolean isOnCallback) {
												// isOnCallback is true when the failure came from
												// handling the response rather than from the request
												// itself, and it selects the format message over the
												// busy message.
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
}
