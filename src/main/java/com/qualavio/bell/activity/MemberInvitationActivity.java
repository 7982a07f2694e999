/*
 * Invites a phone number to join a house with a chosen relation. The house id comes from the
 * intent, and the activity finishes with a toast if it is empty. A picker offers three relations,
 * the first preselected, and stores the chosen PickerItem as the relation TextView's tag. Tapping
 * the right button checks the phone and relation, builds a token JSON body, posts it to the invite
 * endpoint, and on status 2000 finishes with RESULT_OK.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.PickerItem;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_member_invitation)
public class MemberInvitationActivity extends BaseActivity {
	@ViewInject(R.id.et_phone_num)
	private EditText phoneInput;
	@ViewInject(R.id.tv_RelationName)
	private TextView relationName;

	private OptionsPickerView relationPicker;
	private Dialog loadingDialog;
	private List<PickerItem> relationList = new ArrayList<>();

	/**
	 * Set from the "houseId" intent extra and sent with the invite request.
	 */
	protected String houseId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
		setTitle("");
		houseId = getIntent().getStringExtra("houseId");
		if (StringUtils.isEmpty(houseId)) {
			ToastUtils.showShort("缺少必要参数");
			// finish does not stop onCreate, so initRootLayout still runs afterwards.
			finish();
		}

		initRootLayout();
	}

	@Event(R.id.tv_RelationName)
	private void tv_RelationNameClick(View view) {
		relationPicker.show();
	}

	private void initRootLayout() {
		// 关系
		relationList.add(new PickerItem("2", "家属"));
		relationList.add(new PickerItem("3", "朋友"));
		relationList.add(new PickerItem("4", "租户"));
		// Preselects the first entry so the tag is already set before the picker is ever opened.
		PickerItem selectedItem = relationList.get(0);
		relationName.setText(selectedItem.getText());
		relationName.setTag(selectedItem);
		relationPicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int options2, int options3, View v) {
				// options1 is the index of the chosen row in relationList.
				relationName.setText(relationList.get(options1).getText());
				relationName.setTag(relationList.get(options1));
			}
		}).build();
		relationPicker.setPicker(relationList);
	}

	@Event(R.id.tv_right_btn)
	private void tv_right_btnClick(View view) {
		String phone = phoneInput.getText().toString();
		if (!RegexUtils.isMobileExact(phone)) {
			ToastUtils.showShort("请输入正确的手机号");
			return;
		}
		// Stops when no PickerItem is stored as the tag; the text check that follows also stops on
		// empty text.
		Object tag = relationName.getTag();
		if (tag != null && tag instanceof PickerItem) {
		} else {
			ToastUtils.showShort("请选择成员关系");
			return;
		}
		if (StringUtils.isEmpty(relationName.getText().toString())) {
			ToastUtils.showShort("请选择成员关系");
			return;
		}
		PickerItem relationPickerItem = (PickerItem) relationName.getTag();
		JSONObject postBody = JsonUtils.buildTokenJson();
		try {
			// A missing token body is turned into a JSONException so a single catch shows the
			// error toast and returns.
			if (postBody == null) {
				throw new JSONException("");
			} else {
				postBody.put("mobilePhone", phone);
				postBody.put("houseId", houseId);
				// The chosen item's label is sent as userType.
				postBody.put("userType", relationPickerItem.getLabel());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
			return;
		}
		// Dismissed in onFinished once the request ends.
		loadingDialog = DialogUtils.showLoadingDialog(MemberInvitationActivity.this, "", true, true);
		RequestParams params = new RequestParams("https://api.example/service/rest/userRelation/invite");
		params.setAsJsonContent(true);
		params.setBodyContent(postBody.toString());
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					String status = JsonUtils.getStringOrEmpty(jo, "status");
					String message = JsonUtils.getStringOrEmpty(jo, "message");
					// Status 2000 closes with RESULT_OK, 4000 logs out and redirects, and any
					// other status shows the server message.
					if ("2000".equals(status)) {
						ToastUtils.showShort("邀请已发送，请等待对方确认");
						setResult(Activity.RESULT_OK);
						finish();
					} else if ("4000".equals(status)) {
						AccountUtils.logoutAndRedirect(MemberInvitationActivity.this);
					} else {
						ToastUtils.showShort(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showShort("服务器返回数据格式异常");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (!isOnCallback) {
					ToastUtils.showShort("");
				} else {
					ToastUtils.showShort("");
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
				DialogUtils.dismissDialog(loadingDialog);
			}
		});
	}
}
